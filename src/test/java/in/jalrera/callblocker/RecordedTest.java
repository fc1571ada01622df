/*
 * Tests the recordings screen under Robolectric: each test writes empty files into the "Call
 * Blocker" folder with a chosen modified time and a fake player duration, opens the screen through
 * the menu, and compares the rendered rows. A row joins the contact name (or Unknown), the number
 * and date taken from the file name, and the length as minutes:seconds.
 */
package in.jalrera.callblocker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class RecordedTest {
    /**
     * Names hold number, day, month, year, hour, minute and call direction, which become the row's
     * number, date and icon.
     */
    static final String ANN = "5550101 01 02 2017 10 30 in.amr", OTHER = "5550202 03 04 2018 09 05 out.amr";
    File folder;

    @Before
    public void setUp() {
        Phone.setUp(Manifest.permission.READ_CONTACTS, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stored with a space as "555 0101", yet the row for 5550101 still shows Ann while 5550202
        // shows Unknown.
        Phone.contact("Ann", "555 0101", 2);
        folder = new File(Environment.getExternalStorageDirectory(), "Call Blocker");
        folder.mkdirs();
    }

    /** A recording file of a length in seconds, modified at a time. */
    void record(String name, int seconds, long modified) throws IOException {
        File f = new File(folder, name);
        f.createNewFile();
        f.setLastModified(modified);
        // The file itself is empty; the shadow player reports seconds*1000 ms for this path, so
        // 125 s renders as "2:5" and 59 s as "0:59".
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.parse(f.getAbsolutePath())),
                new ShadowMediaPlayer.MediaInfo(seconds * 1000, 0));
    }

    static Recorded open() {
        Callblocker blocker = Robolectric.setupActivity(Callblocker.class);
        // Settling before the click and before the lookup lets queued work finish, so the fragment
        // found is the loaded one.
        Phone.settle();
        shadowOf(blocker).clickMenuItem(R.id.recordings);
        Phone.settle();
        return (Recorded) blocker.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void listsRecordingsNewestFirstEachWithItsOwnValues() throws IOException {
        record(ANN, 125, 1000000);
        record(OTHER, 59, 2000000);
        record("short.amr", 5, 3000000);
        Recorded recorded = open();
        // No row is expected for short.amr even though it is the newest file.
        assertEquals(Arrays.asList("Unknown|5550202|03-04-2018 09:05|0:59", "Ann|5550101|01-02-2017 10:30|2:5"), Phone.rows(recorded.list));
        assertEquals(android.R.drawable.sym_call_outgoing, shadowOf(recorded.record_items.get(0).getCall_type()).getCreatedFromResId());
        assertEquals(android.R.drawable.sym_call_incoming, shadowOf(recorded.record_items.get(1).getCall_type()).getCreatedFromResId());
        // Giving ANN the latest time and refreshing must move it first, so order follows modified
        // time rather than the date in the name.
        new File(folder, ANN).setLastModified(4000000);
        recorded.onRefresh();
        Phone.settle();
        assertEquals(Arrays.asList("Ann|5550101|01-02-2017 10:30|2:5", "Unknown|5550202|03-04-2018 09:05|0:59"), Phone.rows(recorded.list));
    }

    @Test
    public void showsTheEmptyViewThenAFileAddedBeforeARefresh() throws IOException {
        Recorded recorded = open();
        assertEquals(View.VISIBLE, recorded.emptyview.getVisibility());
        record(OTHER, 59, 2000000);
        recorded.onRefresh();
        recorded.onRefresh();
        Phone.settle();
        assertEquals(Arrays.asList("Unknown|5550202|03-04-2018 09:05|0:59"), Phone.rows(recorded.list));
        assertEquals(View.GONE, recorded.emptyview.getVisibility());
    }

    @Test
    public void listsAtMostAHundredFiles() throws IOException {
        for (int i = 0; i < 101; i++)
            record(String.format("555%04d 01 02 2017 10 30 in.amr", i), 1, 1000000 + i * 1000);
        assertEquals(100, open().record_items.size());
    }

    @Test
    public void backClosesTheRecordings() {
        Callblocker blocker = Robolectric.setupActivity(Callblocker.class);
        shadowOf(blocker).clickMenuItem(R.id.recordings);
        Phone.settle();
        shadowOf(blocker).clickMenuItem(android.R.id.home);
        Phone.settle();
        assertEquals(null, blocker.getSupportFragmentManager().findFragmentById(R.id.container));
    }
}
