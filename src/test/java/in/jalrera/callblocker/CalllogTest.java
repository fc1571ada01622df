/*
 * Robolectric tests for the call log screen, reached the way a user reaches it: through the block
 * list's menu. Each test puts calls and contacts in place through Phone, opens the screen, waits
 * for loading to settle and compares the laid-out row texts. The tests cover order, names, times
 * and durations, the empty view, refreshing, and loading once the call log permission is granted
 * late. They also cover blocking a number only once, calling after asking for CALL_PHONE, and the
 * up button.
 */
package in.jalrera.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.provider.CallLog;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalllogTest {
    static final long T = 1700000000000L; // Tue Nov 14 22:13:20 UTC 2023

    @Before
    public void setUp() {
        // Fixing the time zone and the locale makes the row times formatted from T the same on
        // every machine.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        Locale.setDefault(Locale.US);
        // CALL_PHONE is left out, so calling must first ask for it.
        Phone.setUp(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET);
    }

    static Calllog open() {
        Callblocker blocker = Robolectric.setupActivity(Callblocker.class);
        Phone.settle();
        // The menu click only records the intent, and the next lines build the call log screen
        // from it.
        shadowOf(blocker).clickMenuItem(R.id.calllog);
        Intent next = shadowOf(blocker).getNextStartedActivity();
        Calllog log = Robolectric.buildActivity(Calllog.class, next).setup().get();
        Phone.settle();
        return log;
    }

    @Test
    public void listsCallsNewestFirstWithNameDateDurationAndType() {
        Phone.contact("Ann", "555 0101", 2);
        // The calls are entered out of order at T minus two minutes, T and T minus one minute, so
        // newest-first order gives 5550101, 5550202 and then 5550303.
        Phone.call("5550303", CallLog.Calls.MISSED_TYPE, T - 120000, 0);
        Phone.call("5550101", CallLog.Calls.INCOMING_TYPE, T, 125);
        Phone.call("5550202", CallLog.Calls.OUTGOING_TYPE, T - 60000, 59);
        Calllog log = open();
        // Durations are expected as minutes and seconds without padding: 125 s shows as 2:5, 59 s
        // as 0:59 and 0 s as 0:0.
        assertEquals(Arrays.asList("Ann|5550101|Tue Nov 14 22:13|2:5", "Unknown|5550202|Tue Nov 14 22:12|0:59",
                "Unknown|5550303|Tue Nov 14 22:11|0:0"), Phone.rows(log.list));
        // Each row's icon must be created from the platform's incoming, outgoing or missed
        // drawable, in the row order above.
        int[] icons = {android.R.drawable.sym_call_incoming, android.R.drawable.sym_call_outgoing, android.R.drawable.sym_call_missed};
        for (int i = 0; i < 3; i++)
            assertEquals(icons[i], shadowOf(log.calllog_items.get(i).getCall_type()).getCreatedFromResId());
        assertEquals(View.GONE, log.emptyview.getVisibility());
    }

    @Test
    public void showsTheEmptyViewWithoutCalls() {
        Calllog log = open();
        assertEquals(View.VISIBLE, log.emptyview.getVisibility());
        assertEquals(View.GONE, log.list.getVisibility());
    }

    @Test
    public void refreshShowsANewCall() {
        Calllog log = open();
        Phone.call("5550202", CallLog.Calls.INCOMING_TYPE, T, 5);
        // Refreshing twice must still show the new call only once.
        log.onRefresh();
        log.onRefresh();
        Phone.settle();
        assertEquals(Arrays.asList("Unknown|5550202|Tue Nov 14 22:13|0:5"), Phone.rows(log.list));
        assertEquals(View.VISIBLE, log.list.getVisibility());
    }

    @Test
    public void loadsOnceTheCallLogMayBeRead() {
        // Denied before the screen opens, so the screen must ask for the permission and stay
        // empty.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CALL_LOG);
        Phone.call("5550202", CallLog.Calls.INCOMING_TYPE, T, 5);
        Calllog log = open();
        String[] asked = shadowOf(log).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.READ_CALL_LOG, asked[0]);
        assertEquals(View.VISIBLE, log.emptyview.getVisibility());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // new int[n] is filled with zeros, and each zero equals PERMISSION_GRANTED, so this
        // reports every asked permission as granted, with request code 1.
        log.onRequestPermissionsResult(1, asked, new int[asked.length]);
        Phone.settle();
        assertEquals(Arrays.asList("Unknown|5550202|Tue Nov 14 22:13|0:5"), Phone.rows(log.list));
    }

    @Test
    public void blockAddsTheCleanedNumberOnce() {
        Phone.call("5550101", CallLog.Calls.INCOMING_TYPE, T, 5);
        // A number with a space and a dash, one second older than the first call, so it is the
        // second row and falls in the same minute.
        Phone.call("98765 432-10", CallLog.Calls.INCOMING_TYPE, T - 1000, 5);
        Calllog log = open();
        Phone.rows(log.list);
        // Tapping expands the second row, which alone gains the Call and Block texts.
        log.list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("Unknown|5550101|Tue Nov 14 22:13|0:5",
                "Unknown|98765 432-10|Tue Nov 14 22:13|0:5|Call|Block"), Phone.rows(log.list));
        log.list.getChildAt(1).findViewById(R.id.block_txt).performClick();
        Phone.settle();
        // The snackbar shows the number as listed; the stored number checked below has the space
        // and dash removed.
        assertTrue(Phone.snackbars(log).contains("Unknown - 98765 432-10 Added in BlockList"));
        // The block list that the block click started must list the cleaned number, with no
        // contact name.
        Callblocker next = Robolectric.buildActivity(Callblocker.class, shadowOf(log).getNextStartedActivity()).setup().get();
        Phone.settle();
        assertEquals(Arrays.asList("Unknown|9876543210"), Phone.rows(next.list));
        // A second click finds the number already stored and inserts nothing.
        log.list.getChildAt(1).findViewById(R.id.block_txt).performClick();
        Phone.settle();
        assertTrue(Phone.snackbars(log).contains("Already Added in Block List"));
        assertEquals(1, Phone.blocked(log.db, "9876543210"));
    }

    @Test
    public void callAsksForThePermissionThenCalls() {
        Phone.call("5550101", CallLog.Calls.INCOMING_TYPE, T, 5);
        Calllog log = open();
        Phone.rows(log.list);
        log.list.getChildAt(0).performClick();
        Phone.rows(log.list);
        View call = log.list.getChildAt(0).findViewById(R.id.call_txt);
        // The first click only asks for CALL_PHONE; the same click after granting starts the call.
        call.performClick();
        assertEquals(Arrays.asList(Manifest.permission.CALL_PHONE), Arrays.asList(shadowOf(log).getLastRequestedPermission().requestedPermissions));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        call.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:5550101", intent.getDataString());
    }

    @Test
    public void upLeavesTheScreen() {
        Calllog log = open();
        // Home acts as up and must finish the screen.
        shadowOf(log).clickMenuItem(android.R.id.home);
        assertTrue(log.isFinishing());
    }
}
