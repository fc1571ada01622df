/*
 * Lists the audio recordings saved in a folder on external storage named after the app's label,
 * one row per call with contact name, photo, call direction, date, time and duration. onCreateView
 * prepares the folder, list, adapter and ad banner, and starts a scan only when the item list is
 * empty; a swipe to refresh starts another scan. Each scan runs on its own thread. It reads at
 * most 100 files, newest first, parses each file name, reads the duration with a MediaPlayer and
 * looks up the number in contacts. It then posts each row to the UI thread. chk switches between
 * the list and the empty view by item count, and the pause, resume and destroy hooks keep the ad
 * view and playback in step with the fragment.
 */
package in.jalrera.callblocker;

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
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.TimeUnit;

public class Recorded extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Folder the scan reads, set in onCreateView to a directory under the external storage root
     * named after the app's label.
     */
    File folder;
    View main;
    RecyclerView list;
    /**
     * The adapter gets this same list object, so every change here must be followed by
     * notifyDataSetChanged on the UI thread.
     */
    ArrayList<calllog_item> record_items = new ArrayList<calllog_item>();
    record_customadapter custadapter;
    SQLiteDatabase db;
    SwipeRefreshLayout ref;
    ImageButton play;
    /**
     * Name pieces of the file being scanned, rewritten by the scan thread for each file.
     */
    String[] parts;
    BottomSheetDialog dg;
    /**
     * Direction icon of the file being scanned; the scan copies it into a final local before
     * posting rows.
     */
    Bitmap calltype = null;
    String time = "", no;
    /**
     * The player onPause pauses; the scan reads durations with its own local players and leaves
     * this one alone.
     */
    MediaPlayer mp = new MediaPlayer();
    /**
     * Set for each file to whether the contact lookup found a row, and decides whether the
     * "Unknown" row is added.
     */
    boolean added = false;
    TextView emptyview;
    LinearLayout ll;
    AdView mAdView;
    AdRequest adRequest;
    /**
     * The thread of the latest scan. Each scan waits for the one before it, so scans never fill the
     * list or the shared fields together.
     */
    Thread loader;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        try {
            main = inflater.inflate(R.layout.fragment_recorded, container, false);
            // mkdir creates only this one level, directly under the storage root.
            folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), getActivity().getApplicationInfo().loadLabel(getActivity().getPackageManager()).toString());
            if (!folder.exists())
                folder.mkdir();
            list = main.findViewById(R.id.recorded_list);
            emptyview = main.findViewById(R.id.empty);
            // The adapter shares record_items, so rows the scan adds show up once it calls
            // notifyDataSetChanged.
            custadapter = new record_customadapter(getActivity(), list, db, record_items);
            RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
            list.setLayoutManager(mLayoutManager);
            mAdView = main.findViewById(R.id.adView);
            adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
            list.setItemAnimator(new DefaultItemAnimator());
            list.setNestedScrollingEnabled(true);
            // Returning false lets the RecyclerView still handle the event; the listener only
            // stops the parent from taking the gesture.
            list.setOnTouchListener(new View.OnTouchListener() {
                // Setting on Touch Listener for handling the touch inside ScrollView
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Disallow the touch request for parent scroll on touch of child view
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    return false;
                }
            });
            list.setAdapter(custadapter);
            // A view rebuilt while the fragment keeps its list reuses the rows it already has
            // instead of rescanning.
            if (record_items.isEmpty())
                coll_recordings();
            // ref is set after the scan starts, but the scan touches ref only in runnables posted
            // to the UI thread, and those run after this method returns.
            ref = main.findViewById(R.id.recorded_layout);
            ref.setOnRefreshListener(this);
            ref.setColorSchemeResources(android.R.color.holo_blue_bright, android.R.color.holo_green_light,
                    android.R.color.holo_orange_light, android.R.color.holo_red_light, android.R.color.holo_green_dark, android.R.color.holo_red_dark);
        } catch (Exception e) {
            // A failure here is logged and main is still returned, possibly only partly set up.
            Log.e("", "", e);
        }
        return main;
    }

    /**
     * Must run on the UI thread, since it changes view visibility.
     */
    private void chk() {

        if (record_items.size() == 0) {
            list.setVisibility(View.GONE);
            emptyview.setVisibility(View.VISIBLE);
        } else {
            list.setVisibility(View.VISIBLE);
            emptyview.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    @Override
    public void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        super.onDestroy();
    }

    /**
     * When a recording is playing, it is paused, the button goes back to the play icon and tag,
     * and the sheet is closed; the try keeps a failure from skipping super.onPause.
     */
    @Override
    public void onPause() {
        try {
            if (mp.isPlaying()) {
                mp.pause();
                play.setImageResource(R.drawable.play);
                play.setTag(R.drawable.play);
                dg.dismiss();
            }
            if (mAdView != null) {
                mAdView.pause();
            }
        } catch (Exception e) {
            Log.e("", "", e);
        }
        super.onPause();

    }

    /**
     * Scans the folder on a background thread. New list items are added through runOnUiThread, so
     * the item list only changes on the UI thread.
     */
    private void coll_recordings() {
        // Captured before loader is replaced, so the new thread joins the scan started just before
        // it.
        final Thread previous = loader;
        loader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The join blocks only this background thread, never the UI thread.
                    if (previous != null)
                        previous.join();
                    // Posted after the join, so it runs after every row the earlier scan queued
                    // and clears them all before new rows arrive.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ref.setRefreshing(true);
                            record_items.clear();
                            custadapter.notifyDataSetChanged();
                        }
                    });
                    // Counts the files tried, including those whose row later fails.
                    int i = 0;
                    File[] files = folder.listFiles();
                    // The folder cannot be read, for example without the storage permission.
                    if (files == null)
                        files = new File[0];
                    // Newest recordings first
                    Arrays.sort(files, new Comparator<File>() {
                        public int compare(File o1, File o2) {

                            // Descending by modification time: times 2000 and 1000 give -1, so the
                            // file at 2000 comes first.
                            if (o1.lastModified() > o2.lastModified()) {
                                return -1;
                            } else if (o1.lastModified() < o2.lastModified()) {
                                return 1;
                            } else {
                                return 0;
                            }
                        }

                    });

                    for (final File f : files) {
                        // Reached on the 101st file, so at most 100 files are tried. With 150
                        // files only the 100 newest are listed; this branch sends the end-of-scan
                        // post and returns before the final post below.
                        if (i == 100) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ref.isRefreshing()) {
                                        ref.setRefreshing(false);
                                    }
                                    chk();
                                }
                            });
                            return;

                        }
                        ++i;
                        String fname = f.getName();

                        Log.d("", f.getAbsolutePath());
                        // File name: number, date and time parts and call direction separated by spaces
                        parts = fname.substring(0, fname.lastIndexOf(".")).split(" ");
                        final String c_phoneNumber = parts[0];
                        try {
                            // A separate player per file, used only to read the duration in
                            // milliseconds, then released.
                            MediaPlayer mp = MediaPlayer.create(getActivity(), Uri.parse(new File(folder.getAbsolutePath(), f.getName()).getAbsolutePath()));
                            double finalTime = mp.getDuration();
                            mp.release();
                            // Whole minutes plus leftover seconds, not zero-padded: 125000 ms
                            // gives 2 minutes and 125 - 120 = 5 seconds, shown as "2:5".
                            final String time = String.format("%d:%d",
                                    TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                                    TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                                            TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime)));
                            // Name parts 1 to 5 as d1 d2 d3 h m give "d1-d2-d3 h:m".
                            final String date = parts[1] + "-" + parts[2] + "-" + parts[3] + " " + parts[4] + ":" + parts[5];
                            // Any value other than "in" or "out" leaves calltype as it was set for
                            // the previous file, or null for the first.
                            switch (parts[6]) {

                                case "in":
                                    calltype = BitmapFactory.decodeResource(getActivity().getResources(), android.R.drawable.sym_call_incoming);
                                    break;
                                case "out":
                                    calltype = BitmapFactory.decodeResource(getActivity().getResources(), android.R.drawable.sym_call_outgoing);
                                    break;

                            }
                            // The rows are added later on the UI thread, so they keep this file's
                            // icon.
                            final Bitmap calltype = Recorded.this.calltype;
                            // PhoneLookup's filter URI matches contacts by phone number, so the
                            // encoded first name part is looked up as a number.
                            Cursor cr = getActivity().getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                                    Uri.encode(parts[0])), null, null, null, null);
                            cr.moveToFirst();
                            added = cr.getCount() > 0;
                            if (cr != null && cr.getCount() > 0) {
                                // Name and photo URI are copied to strings here, so the posted
                                // runnables never touch the cursor.
                                final String c_name = cr.getString(cr.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
                                final String imguri = cr.getString(cr.getColumnIndex(ContactsContract.PhoneLookup.PHOTO_URI));
                                // Without a photo URI the row gets the placeholder picture.
                                if (imguri != null) {
                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The photo is loaded and cropped round on the UI
                                                    // thread, inside the posted runnable.
                                                    record_items.add(new calllog_item(getCircleBitmap(MediaStore.Images.Media.getBitmap(getActivity().getContentResolver(), Uri.parse(imguri))), c_name, calltype, date, time, c_phoneNumber));
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                    // A photo that cannot be read gives the placeholder.
                                                    record_items.add(new calllog_item(getCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture)), c_name, calltype, date, time, c_phoneNumber));
                                                }
                                                custadapter.notifyDataSetChanged();

                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("Blocked", "", e);
                                    }
                                } else {

                                    try {
                                        getActivity().runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                record_items.add(new calllog_item(getCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture)), c_name, calltype, date, time, c_phoneNumber));
                                                custadapter.notifyDataSetChanged();

                                            }
                                        });
                                    } catch (Exception e) {
                                        Log.e("Blocked", "", e);
                                    }

                                }
                            }

                            // Closed right after reading; the rows queued above hold only copied
                            // values.
                            cr.close();
                            // Numbers with no matching contact get the name "Unknown" and the
                            // placeholder picture.
                            if (!added) {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        record_items.add(new calllog_item(getCircleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.ic_contact_picture)), "Unknown", calltype, date, time, c_phoneNumber));
                                        custadapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // A failure for one file is logged and the scan goes on with the next
                            // file.
                            Log.e("", "", e);
                        }
                    }
                    // End of a scan of 100 files or fewer: stops the spinner and updates the empty
                    // view.
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (ref.isRefreshing()) {
                                ref.setRefreshing(false);
                            }
                            chk();
                        }
                    });
                } catch (Exception e) {
                    // A failure outside the per-file try ends the scan, and the end-of-scan post
                    // is then never sent.
                    Log.e("", "", e);
                }
            }
        });
        loader.start();
        // Runs right away, not after the scan finishes. The scan runs it again on the UI thread
        // when it is done.
        chk();
    }

    /**
     * Draws an oval filling the image, then draws the image with SRC_IN, which keeps image pixels
     * only inside the oval. The red fill never shows, and the corners come out transparent. A
     * 100x60 image gives an ellipse, not a circle. The input is recycled, so callers must not use
     * it afterwards. A failure before the output bitmap is created returns null.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(bitmap.getWidth(),
                    bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(),
                    bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Starts from fully transparent pixels, so the area outside the oval stays clear.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(Color.RED);
            canvas.drawOval(rectF, paint);

            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
            bitmap.recycle();
        } catch (Exception e) {
        }
        return output;
    }

    /**
     * Hides the spinner 3000 ms after the swipe whether or not the scan has finished; the scan
     * also hides it when it ends.
     */
    @Override
    public void onRefresh() {

        ref.setRefreshing(true);
        coll_recordings();

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {

                ref.setRefreshing(false);
            }
        }, 3000);
    }
}
