package in.jalrera.callblocker;

import android.Manifest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric hosts the app. Run with `mvn -q test -Dtest=StartApp`; it starts Callblocker as
 * the launcher would and prints what its screen shows. The test command leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Phone.setUp(Manifest.permission.READ_CALL_LOG, Manifest.permission.READ_CONTACTS, Manifest.permission.INTERNET,
                Manifest.permission.CALL_PHONE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Callblocker app = Robolectric.setupActivity(Callblocker.class);
        Phone.settle();
        System.out.println("== " + app.getTitle() + " ==");
        for (String row : Phone.rows(app.list))
            System.out.println(row);
        System.out.println(Phone.texts(app.emptyview));
    }
}
