/*
 * Shows the numbers stored in a private SQLite table as the block list, naming each one from the
 * phone's contacts, and sends its menu items to the call log, the contacts and the recordings.
 * onCreate opens the database and makes sure the table exists, then gives the adapter a row list
 * that it shares with the adapter. Last, onCreate starts coll_blocked. coll_blocked builds a new
 * set of rows and swaps it into that shared list on the UI thread, then switches between the list
 * and the empty view. The recordings screen is a fragment pushed onto the back stack, and the up
 * button pops it.
 */
package in.jalrera.callblocker;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Start activity: lists the blocked numbers kept in table blocked of "Call_blocker.db", each with the
 * contact's name and picture. Its options menu opens the call log, the contacts and the recordings.
 */
public class Callblocker extends android.support.v7.app.AppCompatActivity {
    /**
     * Opened in onCreate and passed to the adapter; the tests also insert rows through it.
     */
    SQLiteDatabase db;
    RecyclerView list;
    TextView emptyview;
    block_customadapter custadapter;
    /**
     * Shared with the adapter, which changes it too: the unblock test sees it drop to one row.
     */
    ArrayList<contact_item> blocked_items = new ArrayList<contact_item>();
    com.google.android.gms.ads.AdView mAdView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_callblocker);
        // MODE_PRIVATE keeps the file in the app's own storage; the next line creates table
        // blocked if needed, before the adapter or the loader queries it.
        db = openOrCreateDatabase("Call_blocker.db", MODE_PRIVATE, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS blocked(no TEXT);");
        list = findViewById(R.id.block_list);
        emptyview = findViewById(R.id.empty);
        // Built before coll_blocked runs, so its UI-thread step always has an adapter to notify.
        custadapter = new block_customadapter(this, list, db, blocked_items);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(custadapter);
        mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new com.google.android.gms.ads.AdRequest.Builder().build());
        // The up button shows while the recordings are open over the block list.
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                getSupportActionBar().setDisplayHomeAsUpEnabled(getSupportFragmentManager().getBackStackEntryCount() > 0);
            }
        });
        coll_blocked();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // While the recordings fragment is stacked, back pops it; otherwise back leaves
                // the activity.
                onBackPressed();
                return true;
            case R.id.calllog:
                startActivity(new Intent(this, Calllog.class));
                return true;
            case R.id.contacts:
                startActivity(new Intent(this, Contact.class));
                return true;
            case R.id.recordings:
                // The fragment is added rather than replacing anything, so the list stays
                // underneath; addToBackStack lets back and up remove it again.
                getSupportFragmentManager().beginTransaction().add(R.id.container, new Recorded()).addToBackStack(null).commit();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads the blocked numbers on a background thread and looks each one up in the contacts; the rows
     * are handed to the list on the UI thread.
     */
    private void coll_blocked() {
        // A plain thread keeps the contact queries and the bitmap decoding off the UI thread; rows
        // belongs to this thread until the handoff below.
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<contact_item> rows = new ArrayList<contact_item>();
                Cursor rs = db.rawQuery("Select no from blocked", null);
                while (rs.moveToNext()) {
                    // These defaults stay when the number has no contact or the lookup fails.
                    String no = rs.getString(0), name = "Unknown";
                    Bitmap img = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
                    try {
                        // PhoneLookup matches the encoded number against the contacts' numbers,
                        // and only the first match is used, so a number stored with a space, such
                        // as 555 0101, still names the row for 5550101.
                        Cursor cr = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(no)), null, null, null, null);
                        if (cr.moveToFirst()) {
                            name = cr.getString(cr.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                            String imguri = cr.getString(cr.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                            if (imguri != null)
                                img = MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(imguri));
                        }
                        cr.close();
                    } catch (Exception ex) {
                        Log.e("", "", ex);
                    }
                    rows.add(new contact_item(img, name, "", no));
                }
                rs.close();
                // The finished rows replace the shared list's contents on the UI thread, and
                // notifyDataSetChanged follows at once so the view is told of the change before it
                // draws again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blocked_items.clear();
                        blocked_items.addAll(rows);
                        custadapter.notifyDataSetChanged();
                        // With no rows the list is hidden and the empty view shown; with rows it
                        // is the other way round.
                        list.setVisibility(blocked_items.isEmpty() ? View.GONE : View.VISIBLE);
                        emptyview.setVisibility(blocked_items.isEmpty() ? View.VISIBLE : View.GONE);
                    }
                });
            }
        }).start();
    }
}
