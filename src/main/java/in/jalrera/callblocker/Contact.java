/*
 * Lists every phone number in the contacts provider, sorted by sort_key, with the contact's round
 * photo, name and number type, and lets the user filter it from a SearchView. coll_contacts runs
 * on a background thread that joins the previous load's thread. That thread rebuilds contact_items
 * directly and posts notifyDataSetChanged to the UI thread after each added row. Typing in the
 * search box, opening or clearing the search, and pull-to-refresh all start a reload, and a text
 * change or a submit then passes the query to the adapter's filter. The first load runs in
 * onCreate only when READ_CONTACTS is already granted, and chk shows the empty view while the list
 * is empty.
 */
package in.jalrera.callblocker;

import android.Manifest;
import android.content.ContentResolver;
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
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;

public class Contact extends android.support.v7.app.AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, SearchView.OnQueryTextListener {
    contact_customadapter custadapter;
    /**
     * The same list object the adapter shows and filters. The loader thread clears it and adds to
     * it directly, and only the change notifications are posted to the UI thread.
     */
    ArrayList<contact_item> contact_items = new ArrayList<contact_item>();
    android.support.v7.widget.RecyclerView list;
    TextView emptyview;
    /**
     * last_name and last_no hold the most recently added name/number pair. Each load starts them
     * empty.
     */
    String name, imguri, phoneNumber, no_type = "", last = "", last_name = "", last_no = "";
    int i = 0;
    SQLiteDatabase db;
    SharedPreferences pref;
    SharedPreferences.Editor editor;
    com.google.android.gms.ads.AdView mAdView;
    com.google.android.gms.ads.AdRequest adRequest;

    SwipeRefreshLayout ref;
    /**
     * The thread of the latest load. Each load waits for the one before it, and the adapter's filter
     * waits for it, so it filters the reloaded list.
     */
    Thread loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_contact);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            setTitle("Contacts");
            mAdView = findViewById(R.id.adView);
            adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            list = findViewById(R.id.contact_list);
            pref = getApplicationContext().getSharedPreferences("block_contacts", MODE_PRIVATE);
            editor = pref.edit();
            emptyview = findViewById(R.id.empty);
            db = openOrCreateDatabase("Call_blocker.db", SQLiteDatabase.OPEN_READWRITE, null);

            // The adapter gets this exact list and the "block_contacts" preferences editor, so
            // loaded rows reach it through notifyDataSetChanged alone.
            custadapter = new contact_customadapter(this, list, db, contact_items, editor);
            android.support.v7.widget.RecyclerView.LayoutManager mLayoutManager = new android.support.v7.widget.LinearLayoutManager(this);
            list.setLayoutManager(mLayoutManager);
            list.setItemAnimator(new DefaultItemAnimator());
            list.setAdapter(custadapter);
            list.setNestedScrollingEnabled(true);
            // ref must be set before coll_contacts below, since the loader's posted runnables use
            // it.
            ref = findViewById(R.id.contact_layout);
            ref.setOnRefreshListener(this);
            ref.setColorSchemeResources(android.R.color.holo_blue_bright,
                    android.R.color.holo_green_light,
                    android.R.color.holo_orange_light,
                    android.R.color.holo_red_light,
                    android.R.color.holo_green_dark,
                    android.R.color.holo_red_dark);
            // Without READ_CONTACTS nothing is loaded here and the list stays empty.
            if(chk_permission() && contact_items.isEmpty()) {
                coll_contacts();
            }
        } catch (Exception ex) {
            Log.e("", "", ex);
        }
    }

    /**
     * True only when READ_CONTACTS is already granted; it never requests the permission.
     */
    public boolean chk_permission() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }else {
           return true;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            retValue = true;
        }else
            retValue = super.onOptionsItemSelected(item);
        return retValue;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.itm, menu);
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setOnQueryTextListener(this);
        searchView.setSubmitButtonEnabled(true);
        // Opening the search view reloads the full list, so a search always starts from every
        // contact.
        searchView.setOnSearchClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coll_contacts();
            }
        });
        // Reload the full contact list when the search is cleared.
        View closeButton = searchView.findViewById(R.id.search_close_btn);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                coll_contacts();
            }
        });

        return true;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Submit filters the list already loaded without reloading it, and an empty query leaves
        // the list unfiltered.
        if (query.length() > 0)
            custadapter.getFilter().filter(query);
        // Returning false leaves the SearchView free to run its default submit handling.
        return false;
    }

    @Override
    public boolean onQueryTextChange(String query) {
        // Every change reloads all contacts and then filters. The filter waits for the reload's
        // thread.
        coll_contacts();
        if (query.length() > 0)
            custadapter.getFilter().filter(query);
        return false;
    }

    private void chk() {
        if (contact_items.size() == 0) {
            list.setVisibility(View.GONE);
            emptyview.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            emptyview.setVisibility(View.GONE);
        }
    }

    private void coll_contacts() {
        // Captured before loader is replaced, so the new thread joins the previous load and loads
        // never run over each other.
        final Thread previous = loader;
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (previous != null)
                        previous.join();
                    // Cleared before the spinner turns on, on this thread, so the empty list is
                    // visible to the adapter before any notification is posted.
                    contact_items.clear();
                    // Resetting the pair means the first row of a new load never matches a
                    // leftover pair from the last load.
                    last_name = last_no = "";
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ref.setRefreshing(true);
                        }
                    });
                    ContentResolver cr = getContentResolver();
                    // Sorting by sort_key ascending keeps one contact's rows next to each other,
                    // which is what lets the check against only the previous row catch repeats.
                    Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, "sort_key ASC");
                    phones.moveToFirst();
                    if (phones != null && phones.getCount() > 0) {
                        do {
                            i += 1;
                            name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                            // Spaces are removed before comparison, so "98 76" and "9876" under
                            // the same name count as one duplicate and only the first is kept.
                            phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).replace(" ", "").trim();
                            // Skip consecutive duplicate name/number rows
                            if (!last_name.equals(name) || !last_no.equals(phoneNumber)) {
                                last_name = name;
                                last_no = phoneNumber;
                                int phoneType = phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
                                // The default block sits among the cases but applies only when no
                                // case matches, so TYPE_CUSTOM, TYPE_ISDN and TYPE_COMPANY_MAIN
                                // still get their own labels.
                                switch (phoneType) {
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE: {
                                        no_type = "Mobile";
                                        break;
                                    }
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_HOME: {
                                        no_type = "Home";
                                        break;
                                    }
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN: {
                                        no_type = "Main";
                                        break;
                                    }
                                    default: {
                                        no_type = "Other";
                                        break;
                                    }
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM: {
                                        no_type = "Custom";
                                        break;
                                    }
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_ISDN: {
                                        no_type = "ISDN";
                                        break;
                                    }
                                    case ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN: {
                                        no_type = "Company Main";
                                        break;
                                    }
                                }
                                // PHOTO_URI is null when the contact has no photo, which selects
                                // the placeholder drawable below.
                                imguri = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_URI));
                                try {
                                    if (imguri != null) {
                                        // The photo is decoded at its full stored size and then
                                        // cut to a circle by getCircleBitmap.
                                        contact_items.add(new contact_item(getCircleBitmap(android.provider.MediaStore.Images.Media.getBitmap(getContentResolver(), Uri.parse(imguri))), name, no_type, phoneNumber));
                                    } else {
                                        contact_items.add(new contact_item(getCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture)), name, no_type, phoneNumber));
                                    }
                                } catch (IOException e) {
                                    Log.e("", "", e);
                                    // A photo that cannot be read gives the placeholder.
                                    contact_items.add(new contact_item(getCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture)), name, no_type, phoneNumber));
                                }
                                // One notification is posted per added row, so rows appear one by
                                // one while the cursor is still being read.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        custadapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } while (phones.moveToNext());
                    }
                    phones.close();
                    // Posted after every row, so the spinner stops and chk runs once the cursor is
                    // fully read.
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
                    // On failure, rows already added stay in the list; only the error is logged
                    // and the spinner stopped.
                    Log.e("", "", ex);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.isRefreshing()) {
                                ref.setRefreshing(false);
                            }
                        }
                    });
                }
            }
        });
        loader.start();
        // This runs right after the thread starts, so it reflects whatever the item list holds at
        // that moment. The load runs it again on the UI thread when it is done.
        chk();
    }

    /**
     * Closes the database handle opened in onCreate that the adapter was given.
     */
    @Override
    protected void onDestroy() {
        if (db != null)
            db.close();
        super.onDestroy();
    }

    @Override
    public void onRefresh() {
        // The delayed runnable turns the spinner off after 5000 ms whether or not the load has
        // finished; the load also turns it off when done.
        ref.setRefreshing(true);
        coll_contacts();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ref.setRefreshing(false);
            }
        }, 5000);
    }

    /**
     * Same circle crop as in Calllog: SRC_IN keeps source pixels only inside the opaque oval, the
     * input is recycled, and any exception yields null or whatever output holds.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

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

            bitmap.recycle();
        } catch (Exception e) {
        }
        return output;
    }


}
