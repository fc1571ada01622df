/*
 * Robolectric tests for the block list screen, run against the contact provider and permissions
 * that Phone sets up. start writes numbers into the table through a first activity. It then
 * creates a second activity, whose onCreate loads those numbers, and waits until that loading
 * thread has finished. The tests check the empty view, the names found for numbers, unblocking one
 * of two numbers, and calling a blocked number.
 */
package in.jalrera.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CallblockerTest {
    @Before
    public void setUp() {
        Phone.setUp(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        // The stored number holds a space, yet the lookup of 5550101 must still find Ann.
        Phone.contact("Ann", "555 0101", 2);
    }

    /** The block list after a first start that blocked these numbers. */
    static Callblocker start(String... blocked) {
        // The first activity only makes sure the table exists and supplies db; its own load may
        // still be running.
        Callblocker first = Robolectric.setupActivity(Callblocker.class);
        for (String no : blocked)
            first.db.execSQL("INSERT INTO blocked VALUES(?);", new Object[]{no});
        // The second start reads the rows inserted above; settle then waits for its background
        // thread and for the UI handoff.
        Callblocker blocker = Robolectric.setupActivity(Callblocker.class);
        Phone.settle();
        return blocker;
    }

    @Test
    public void firstStartCreatesTheTableAndShowsTheEmptyView() {
        Callblocker blocker = start();
        // Zero rows, but the query itself succeeds, which shows the table was created.
        assertEquals(0, Phone.blocked(blocker.db, "5550101"));
        assertEquals(View.VISIBLE, blocker.emptyview.getVisibility());
        assertEquals(View.GONE, blocker.list.getVisibility());
    }

    @Test
    public void listsEachBlockedNumberWithItsContactName() {
        Callblocker blocker = start("5550101", "5550202");
        // 5550202 has no contact, so its row keeps the name Unknown, and the check below expects
        // its default picture to be present.
        assertEquals(Arrays.asList("Ann|5550101", "Unknown|5550202"), Phone.rows(blocker.list));
        assertNotNull(blocker.blocked_items.get(1).getContact_img());
    }

    @Test
    public void unblockRemovesOnlyThatNumber() {
        Callblocker blocker = start("5550101", "5550202");
        Phone.rows(blocker.list);
        // Tapping a row expands it and adds the Call and Un Block texts to that row alone.
        blocker.list.getChildAt(0).performClick();
        assertEquals(Arrays.asList("Ann|5550101|Call|Un Block", "Unknown|5550202"), Phone.rows(blocker.list));
        blocker.list.getChildAt(0).findViewById(R.id.block_txt).performClick();
        Phone.settle();
        // The unblock must delete only 5550101, leaving one row both in the table and in the list.
        assertTrue(Phone.snackbars(blocker).contains("Ann - 5550101 Deleted from BlockList"));
        assertEquals(0, Phone.blocked(blocker.db, "5550101"));
        assertEquals(1, Phone.blocked(blocker.db, "5550202"));
        // The remaining row may still be shown expanded, so its action texts are cut off before
        // comparing.
        assertEquals("Unknown|5550202", Phone.rows(blocker.list).get(0).replace("|Call|Un Block", ""));
        assertEquals(1, blocker.blocked_items.size());
    }

    @Test
    public void callCallsTheNumber() {
        Callblocker blocker = start("5550202");
        Phone.rows(blocker.list);
        blocker.list.getChildAt(0).performClick();
        // Laid out again so the expanded row's Call view exists before it is clicked.
        Phone.rows(blocker.list);
        blocker.list.getChildAt(0).findViewById(R.id.call_txt).performClick();
        // The started intent is read from the application's record of started activities.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:5550202", intent.getDataString());
    }
}
