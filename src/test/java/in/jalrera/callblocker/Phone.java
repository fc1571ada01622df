/*
 * Test helpers shared by the activity tests. They register the test provider for the call log and
 * contacts authorities, insert calls and contacts, grant chosen permissions and count rows in
 * table blocked. rows and texts turn a laid-out RecyclerView into one string per row. settle waits
 * until the app's background threads have ended and the main looper has nothing left to run, and
 * every check made after an asynchronous load depends on it.
 */
package in.jalrera.callblocker;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import providers.PhoneProvider;

/** The host's part for the tests and the start: the phone's providers, its data, and waiting for the app's threads. */
class Phone {
    static void setUp(String... permissions) {
        Robolectric.setupContentProvider(PhoneProvider.class, CallLog.AUTHORITY);
        Robolectric.setupContentProvider(PhoneProvider.class, ContactsContract.AUTHORITY);
        // Only the listed permissions are granted; all others stay denied, which the tests use to
        // check how permissions are handled.
        shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    /**
     * date is in milliseconds and seconds fills the duration column.
     */
    static void call(String number, int type, long date, long seconds) {
        ContentValues v = new ContentValues();
        v.put(CallLog.Calls.NUMBER, number);
        v.put(CallLog.Calls.TYPE, type);
        v.put(CallLog.Calls.DATE, date);
        v.put(CallLog.Calls.DURATION, seconds);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, v);
    }

    static void contact(String name, String number, int type) {
        ContentValues v = new ContentValues();
        v.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        v.put(ContactsContract.CommonDataKinds.Phone.NUMBER, number);
        v.put(ContactsContract.CommonDataKinds.Phone.TYPE, type);
        // Inserts straight into the phone rows table, with the display name alongside; how that is
        // stored is up to the registered provider.
        RuntimeEnvironment.getApplication().getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
    }

    /** The texts of the snackbars shown in an activity. */
    static List<String> snackbars(android.app.Activity activity) {
        List<String> texts = new ArrayList<String>();
        for (TextView v : all(activity.getWindow().getDecorView(), TextView.class))
            if (v.getId() == R.id.snackbar_text)
                texts.add(v.getText().toString());
        return texts;
    }

    /** The views of a type under a view. */
    static <T extends View> List<T> all(View v, Class<T> type) {
        List<T> found = new ArrayList<T>();
        if (type.isInstance(v))
            found.add(type.cast(v));
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                found.addAll(all(((ViewGroup) v).getChildAt(i), type));
        return found;
    }

    /** How many rows of table blocked hold a number. */
    static int blocked(android.database.sqlite.SQLiteDatabase db, String no) {
        android.database.Cursor c = db.rawQuery("Select no from blocked where no=?", new String[]{no});
        int n = c.getCount();
        c.close();
        return n;
    }

    /** Runs the main looper until no thread runs the app's code and nothing is left to post. */
    static void settle() {
        // Three quiet rounds in a row end the wait, and 1000 rounds cap it; each round runs the
        // posted tasks, then sleeps 10 ms so that worker threads can make progress.
        int quiet = 0;
        for (int i = 0; i < 1000 && quiet < 3; i++) {
            shadowOf(getMainLooper()).idle();
            // Any busy round resets the count, so work posted by a thread that has just finished
            // still gets run.
            quiet = busy() ? 0 : quiet + 1;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static boolean busy() {
        // A thread counts as the app's while any frame on its stack is in the app's package; the
        // calling thread is skipped.
        for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet())
            if (t.getKey() != Thread.currentThread())
                for (StackTraceElement e : t.getValue())
                    if (e.getClassName().startsWith("in.jalrera.callblocker."))
                        return true;
        // With no such thread running, the main looper must also have nothing due.
        return !shadowOf(getMainLooper()).isIdle();
    }

    /** The texts of each row shown in a list, laid out first; none while the list is hidden. */
    static List<String> rows(RecyclerView list) {
        // A hidden list gives no rows, which is how the assertions see the empty view.
        if (list.getVisibility() != View.VISIBLE)
            return new ArrayList<String>();
        // A fixed 1080 by 5000 pixel layout makes the RecyclerView create its child views; ending
        // the animations leaves each row in its final state.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 5000);
        list.getItemAnimator().endAnimations();
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(texts(list.getChildAt(i)));
        return rows;
    }

    /** The texts of the visible text views under a view, joined by "|". */
    static String texts(View v) {
        // Hidden views add nothing, and neither do views that are neither text views nor groups,
        // such as images.
        if (v.getVisibility() != View.VISIBLE || !(v instanceof TextView || v instanceof ViewGroup))
            return "";
        if (v instanceof TextView)
            return ((TextView) v).getText().toString();
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            String t = texts(((ViewGroup) v).getChildAt(i));
            // Empty texts are skipped, so separators never double: a row with the name Ann, the
            // number 5550101 and a hidden expand area gives Ann|5550101.
            if (!t.isEmpty())
                s.append(s.length() > 0 ? "|" : "").append(t);
        }
        return s.toString();
    }
}
