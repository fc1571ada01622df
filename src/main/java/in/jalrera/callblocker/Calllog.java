/*
 * Shows up to 198 of the newest call-log rows in a RecyclerView, each with the contact's name,
 * round photo, call-type icon, date and duration. coll_calllogs starts a background thread that
 * first joins the previous load's thread. It then queries the call log newest first, looks up each
 * number in the contacts provider through search_name and getPhoto, and posts each finished
 * calllog_item to the UI thread. The list and the adapter are changed only inside runOnUiThread
 * blocks, while the loader thread writes the per-row fields. Pull-to-refresh and a granted
 * READ_CALL_LOG request both start a new load, and chk swaps the list for the empty view.
 */
package in.jalrera.callblocker;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.util.Log;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

public class Calllog extends android.support.v7.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Opened in onCreate and closed in onDestroy; this class only hands it to the adapter.
     */
    SQLiteDatabase db;
    LinearLayout ll;
    android.support.v7.widget.RecyclerView list;
    TextView emptyview;
    calllog_customadapter custadapter;
    /**
     * The same list object the adapter shows. Loads clear it and add to it only inside
     * runOnUiThread blocks, so it changes only on the UI thread.
     */
    ArrayList<calllog_item> calllog_items = new ArrayList<calllog_item>();
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    SwipeRefreshLayout ref;
    private Paint p = new Paint();
    /**
     * Scratch values for the row being read. The loader thread writes them and copies them into a
     * calllog_item before the next row overwrites them.
     */
    String name, no, duration, time, date;
    /**
     * Starts null and is never reset between loads, so an unlisted call type on a later load's
     * first row keeps the last icon of the load before.
     */
    Bitmap calltype = null;
    com.google.android.gms.ads.AdView mAdView;
    com.google.android.gms.ads.AdRequest adRequest;
    /**
     * The thread of the latest load. Each load waits for the one before it, so loads never fill the
     * list or the scratch values together.
     */
    Thread loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_calllog);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            db = openOrCreateDatabase("Call_blocker.db", SQLiteDatabase.OPEN_READWRITE, null);
            list = findViewById(R.id.calllog_list);
            emptyview = findViewById(R.id.empty);
            setTitle("CallLog");

            pref = getApplicationContext().getSharedPreferences("block_contacts", MODE_PRIVATE);
            editor = pref.edit();

            // The adapter gets the same calllog_items instance, so rows the loader adds show up
            // after notifyDataSetChanged without passing a new list.
            custadapter = new calllog_customadapter(this, list, db, calllog_items, editor);
            android.support.v7.widget.RecyclerView.LayoutManager mLayoutManager = new android.support.v7.widget.LinearLayoutManager(this);
            list.setLayoutManager(mLayoutManager);
            list.setItemAnimator(new DefaultItemAnimator());
            list.setAdapter(custadapter);
            list.setNestedScrollingEnabled(true);
            // Asking the parent not to intercept keeps a gesture that starts on the list inside
            // the list; returning false still lets the RecyclerView handle the event normally.
            list.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            // calllog_items is a fresh empty list for each activity instance, so every onCreate
            // starts a load.
            if (calllog_items.isEmpty())
                coll_calllogs();
            // ref is assigned after the load starts, which works because the loader uses ref only
            // in runnables posted to the UI thread, and those run after onCreate returns.
            ref = findViewById(R.id.calllog_layout);
            ref.setOnRefreshListener(this);
            ref.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_red_dark);
            mAdView = findViewById(R.id.adView);
            adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception ex) {
            Log.e("", "", ex);
        }

    }

    /**
     * Shows either the list or the empty-state text depending on whether any row is loaded.
     */
    private void chk() {
        if (calllog_items.size() == 0) {
            list.setVisibility(View.GONE);
            emptyview.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            emptyview.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        // The action-bar home arrow behaves like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            retValue = true;
        }else
            retValue = super.onOptionsItemSelected(item);
        return retValue;
    }

    @Override
    public void onRefresh() {
        // Turns the spinner on at once. The load turns it off when it finishes, and the delayed
        // runnable below turns it off after 5000 ms even if the load is still running.
        ref.setRefreshing(true);
        coll_calllogs();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ref.setRefreshing(false);
            }
        }, 5000);
    }

    private void coll_calllogs() {
        // Captured before loader is replaced, so the new thread joins the thread started by the
        // previous call and loads run one after another in call order.
        final Thread previous = loader;
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (previous != null)
                        previous.join();
                    // Runnables posted from one thread run in posting order, so this clear happens
                    // on the UI thread before any of this load's rows are added.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ref.setRefreshing(true);
                            calllog_items.clear();
                            custadapter.notifyDataSetChanged();
                        }
                    });
                    // Starts at 1 and is bumped before the limit check, so the 199th row triggers
                    // the break and at most 198 rows are added.
                    int i= 1;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The permission request is posted to the UI thread, so the query
                            // below runs without waiting for the user's answer. Request code 1
                            // identifies the result, and a grant loads the log again.
                            if (ActivityCompat.checkSelfPermission(Calllog.this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED && (ContextCompat.checkSelfPermission(Calllog.this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Calllog.this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(Calllog.this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED)) {
                                ActivityCompat.requestPermissions(Calllog.this,
                                        new String[]{Manifest.permission.READ_CALL_LOG,
                                                Manifest.permission.READ_CONTACTS,
                                                Manifest.permission.INTERNET},
                                        1);
                            }
                        }
                    });
                    Cursor c;
                    String name;
                    // A null projection returns every column. Sorting by DATE descending puts the
                    // newest call first.
                    c = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, null, CallLog.Calls.DATE + " DESC");
                    c.moveToFirst();
                        if (c != null && c.getCount() > 0) {
                            do {
                                i++;
                                // Example: row 1 makes i 2, row 198 makes i 199 and is added, and
                                // row 199 makes i 200 and stops the loop before it is read.
                                if(i == 200)
                                    break;
                                no = c.getString(c.getColumnIndex(CallLog.Calls.NUMBER));
                                // search_name returns an empty string when nothing matches or the
                                // lookup fails, which the check below turns into "Unknown".
                                name = search_name(no);
                                if (name != null && !name.equals(""))
                                    Calllog.this.name = name;
                                else
                                    Calllog.this.name = "Unknown";
                                duration = c.getString(c.getColumnIndex(CallLog.Calls.DURATION));
                                time = c.getString(c.getColumnIndex(CallLog.Calls.DATE));
                                // Splits the duration in seconds into minutes and leftover seconds
                                // without zero-padding, so "125" gives 2 minutes and 125 − 120 = 5
                                // seconds, shown as "2:5".
                                duration = String.format("%d:%d", TimeUnit.SECONDS.toMinutes(Long.decode(duration)), TimeUnit.SECONDS.toSeconds(Long.decode(duration)) - TimeUnit.MINUTES.toSeconds(TimeUnit.SECONDS.toMinutes(Long.decode(duration))));
                                // The pattern gives weekday, month abbreviation, day and 24-hour
                                // time, with no year.
                                SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm");
                                date = formatter.format(new Date(Long.parseLong(time)));

                                int type = c.getInt(c.getColumnIndex(CallLog.Calls.TYPE));
                                // Only the incoming, outgoing and missed types set the icon. For any
                                // other type, calltype keeps the previous row's icon, or null on
                                // the first row.
                                switch (type) {
                                    case CallLog.Calls.INCOMING_TYPE: {
                                        calltype = BitmapFactory.decodeResource(getResources(),
                                                android.R.drawable.sym_call_incoming);
                                        break;
                                    }
                                    case CallLog.Calls.OUTGOING_TYPE: {
                                        calltype = BitmapFactory.decodeResource(getResources(),
                                                android.R.drawable.sym_call_outgoing);
                                        break;
                                    }
                                    case CallLog.Calls.MISSED_TYPE: {
                                        calltype = BitmapFactory.decodeResource(getResources(),
                                                android.R.drawable.sym_call_missed);
                                        break;
                                    }
                                }
                                // item is final so the posted runnable holds this row's values
                                // even after the scratch fields move on to the next row.
                                final calllog_item item = new calllog_item(getPhoto(no), Calllog.this.name, calltype, date, duration, no);
                                // Each row is posted and announced on its own, so the list fills
                                // in while the query is still being read.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        calllog_items.add(item);
                                        custadapter.notifyDataSetChanged();
                                    }
                                });

                            } while (c.moveToNext());
                        }
                    c.close();

                    // Posted after every row's add, so the spinner stops and chk runs only once
                    // the whole list is on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.isRefreshing()) {
                                ref.setRefreshing(false);
                            }
                            chk();
                        }
                    });
                } catch (Exception ex) {
                    // On any failure, rows already posted stay in the list; this only stops the
                    // spinner, and the error is logged.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.isRefreshing()) {
                                ref.setRefreshing(false);
                            }
                        }
                    });
                    Log.e("", "", ex);
                }
            }
        });
        loader.start();
        // Runs on the calling thread right after start, so it usually sees the list from before
        // the clear; the load calls chk again when it finishes.
        chk();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first requested permission and its result are checked. A reload starts only
        // when that entry is READ_CALL_LOG and it was granted.
        if (permissions.length > 0 && permissions[0].equals(Manifest.permission.READ_CALL_LOG) && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            coll_calllogs();
    }

    @Override
    protected void onDestroy() {
        if (db != null)
            db.close();
        super.onDestroy();
    }

    /**
     * Uses the PhoneLookup filter URI with the URL-encoded number and takes DISPLAY_NAME from the
     * first matching row. It returns "" when there is no match and also when any exception is
     * logged.
     */
    private String search_name(String search) {
        String Name = "";
        Cursor cr;
        try {
            cr = getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(search)), null, null, null, null);
            cr.moveToFirst();
            if (cr != null && cr.getCount() > 0)
                Name = cr.getString(cr.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
            cr.close();
        } catch (Exception ex) {
            Log.e("", "", ex);
        }
        return Name;
    }

    /**
     * Looks up the first contact matching the number and reads its photo stream. With no match or
     * no photo it uses the ic_contact_picture drawable, and either bitmap is cut to a circle.
     */
    public Bitmap getPhoto(String phoneNumber) {
        Bitmap crop_img;
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        ContentResolver cr = getContentResolver();
        Cursor contact = cr.query(uri,
                new String[]{ContactsContract.Contacts._ID}, null, null, null);
        // moveToFirst returns false when the number matches no contact, which leads to the
        // placeholder.
        if (contact.moveToFirst()) {
            long userId = contact.getLong(contact.getColumnIndex(ContactsContract.Contacts._ID));
            Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, userId);
            if (photoUri != null) {
                InputStream input = ContactsContract.Contacts
                        .openContactPhotoInputStream(cr, photoUri);
                if (input != null) {
                    Bitmap btmp = BitmapFactory.decodeStream(input);
                    crop_img = getCircleBitmap(btmp);
                } else {
                    Bitmap btmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
                    crop_img = getCircleBitmap(btmp);
                }
            } else {
                Bitmap btmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
                crop_img = getCircleBitmap(btmp);
            }
        } else {
            Bitmap btmp = BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture);
            crop_img = getCircleBitmap(btmp);
        }
        contact.close();
        return crop_img;
    }


    /**
     * Draws an opaque oval filling the bitmap's bounds, then draws the source with SRC_IN so only
     * pixels inside the oval remain. A square input gives a circle, and a non-square one gives an
     * ellipse.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            // Only the alpha of this paint color matters: SRC_IN keeps the source pixels where the
            // oval is opaque, so the red never shows.
            final int color = Color.RED;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);
            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            // The input bitmap is recycled, so callers must not use the bitmap they passed in
            // afterwards.
            bitmap.recycle();
        } catch (Exception e) {
        }
        // Any exception, for example from a null input whose getWidth fails, is swallowed, so this
        // can return null.
        return output;
    }
}
