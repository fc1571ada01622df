/*
 * Robolectric tests for the contacts screen, opened through the block list's menu after Phone has
 * stored contact phone rows and granted permissions. They check that the list is sorted and typed
 * and that nothing loads without READ_CONTACTS. They also check that a refresh adds a new contact
 * only once, that search works by name and by number, and that a contact's number can be blocked
 * and called.
 */
package in.jalrera.callblocker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.support.v7.widget.SearchView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ContactTest {
    /**
     * These values match the platform's phone type codes for home, mobile and work.
     */
    static final int MOBILE = 2, HOME = 1, WORK = 3;

    static Contact open() {
        Callblocker blocker = Robolectric.setupActivity(Callblocker.class);
        Phone.settle();
        shadowOf(blocker).clickMenuItem(R.id.contacts);
        Contact contact = Robolectric.buildActivity(Contact.class, shadowOf(blocker).getNextStartedActivity()).setup().get();
        Phone.settle();
        return contact;
    }

    @Test
    public void listsPhoneRowsSortedWithTypesAndNoAdjacentRepeats() {
        Phone.setUp(Manifest.permission.READ_CONTACTS);
        Phone.contact("Bob", "555 0101", MOBILE);
        Phone.contact("Ann", "555-0202", HOME);
        // The same row stored twice must still appear only once in the list.
        Phone.contact("Ann", "555-0202", HOME);
        Phone.contact("Cid", "555 0303", WORK);
        Contact contact = open();
        // The expected order is by name; spaces are dropped from numbers but dashes are kept, and
        // the work type is labelled Other.
        assertEquals(Arrays.asList("Ann|555-0202|Home", "Bob|5550101|Mobile", "Cid|5550303|Other"), Phone.rows(contact.list));
    }

    @Test
    public void staysEmptyWithoutThePermission() {
        // No permissions are granted, so even a stored contact must not show.
        Phone.setUp();
        Phone.contact("Bob", "5550101", MOBILE);
        Contact contact = open();
        assertEquals(Collections.emptyList(), Phone.rows(contact.list));
    }

    @Test
    public void refreshShowsANewContactAndKeepsASingleOne() {
        Phone.setUp(Manifest.permission.READ_CONTACTS);
        Contact contact = open();
        Phone.contact("Bob", "5550101", MOBILE);
        // Each of two refreshes must leave exactly one row, so reloading must not append
        // duplicates.
        for (int i = 0; i < 2; i++) {
            contact.onRefresh();
            Phone.settle();
            assertEquals(Arrays.asList("Bob|5550101|Mobile"), Phone.rows(contact.list));
            assertEquals(1, contact.custadapter.getItemCount());
        }
    }

    @Test
    public void searchKeepsMatchingNamesAndNumbersAndCloseShowsAll() {
        Phone.setUp(Manifest.permission.READ_CONTACTS);
        Phone.contact("Ann", "5550202", HOME);
        Phone.contact("Bob", "5550101", MOBILE);
        Phone.contact("DANA", "5550303", MOBILE);
        Contact contact = open();
        SearchView search = Phone.all(contact.getWindow().getDecorView(), SearchView.class).get(0);
        // Opens the search view first, as a user would before typing.
        search.findViewById(R.id.search_button).performClick();
        Phone.settle();
        // A query typed without submitting, then "an" submitted; matching ignores case, so Ann and
        // DANA stay and Bob goes.
        search.setQuery("a", false);
        search.setQuery("an", true);
        Phone.settle();
        assertEquals(Arrays.asList("Ann|5550202|Home", "DANA|5550303|Mobile"), Phone.rows(contact.list));
        // An empty submit is expected to keep the two rows just found.
        contact.onQueryTextSubmit("");
        Phone.settle();
        assertEquals(2, Phone.rows(contact.list).size());
        // A number search: 0101 matches Bob's number only.
        search.setQuery("0101", true);
        Phone.settle();
        assertEquals(Arrays.asList("Bob|5550101|Mobile"), Phone.rows(contact.list));
        // Closing the search must bring all three contacts back.
        search.findViewById(R.id.search_close_btn).performClick();
        Phone.settle();
        assertEquals(3, Phone.rows(contact.list).size());
    }

    @Test
    public void blockAddsTheCleanedNumberOnceAndCallCalls() {
        Phone.setUp(Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE);
        Phone.contact("Ann", "98765 432-10", MOBILE);
        Contact contact = open();
        Phone.rows(contact.list);
        contact.list.getChildAt(0).performClick();
        Phone.rows(contact.list);
        View row = contact.list.getChildAt(0);
        // Blocking must open the block list and report the number as shown, 98765432-10, while the
        // stored number is 9876543210.
        row.findViewById(R.id.block_txt).performClick();
        Phone.settle();
        assertEquals(Callblocker.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());
        assertTrue(Phone.snackbars(contact).contains("Ann - 98765432-10 Added in BlockList"));
        // A repeated click on the same row must report the number as already added and leave one
        // row in the table.
        row.findViewById(R.id.block_txt).performClick();
        Phone.settle();
        assertTrue(Phone.snackbars(contact).contains("Already Added in Block List"));
        assertEquals(1, Phone.blocked(contact.db, "9876543210"));
        // The call uses the number as listed, dash included.
        row.findViewById(R.id.call_txt).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        assertEquals("tel:98765432-10", intent.getDataString());
    }
}
