/*
 * Binds contact phone rows to list items that can expand to offer blocking or calling the row's
 * number. ItemClickSupport reports a tap on a row. The adapter then stores that row's position in
 * expandedPosition and rebinds the old and new rows, and onBindViewHolder shows the expand area
 * only at that position. Blocking stores the number, with dashes and spaces removed, in table
 * blocked once, and reopens the block list. Calling needs CALL_PHONE. The filter waits for the
 * Contact activity's loader, then narrows the given list in place, so whoever holds that list sees
 * the change.
 */
package in.jalrera.callblocker;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for contact phone rows, with the same call and block actions as the call log's rows. Its
 * filter keeps, in the list it was given, the rows whose name or number holds the query.
 */
public class contact_customadapter extends RecyclerView.Adapter<block_customadapter.RecordHolder> implements Filterable {
    private List<contact_item> contact_items;
    Activity c;
    SQLiteDatabase db;
    RecyclerView list;
    SharedPreferences.Editor editor;
    /**
     * -1 means no row is expanded; the filter resets it whenever the rows are replaced.
     */
    private int expandedPosition = -1;

    contact_customadapter(Activity context, RecyclerView list, SQLiteDatabase db, List<contact_item> contact_items, SharedPreferences.Editor editor) {
        c = context;
        this.list = list;
        this.contact_items = contact_items;
        this.db = db;
        this.editor = editor;

        ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // The old row is rebound so that it collapses; tapping the expanded row again
                // leaves it open. With row 2 open, a tap on row 4 rebinds rows 2 and 4.
                if (expandedPosition >= 0)
                    notifyItemChanged(expandedPosition);
                expandedPosition = position;
                notifyItemChanged(expandedPosition);
            }
        });
    }

    @Override
    public block_customadapter.RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new block_customadapter.RecordHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false));
    }

    @Override
    public void onBindViewHolder(block_customadapter.RecordHolder holder, final int position) {
        final contact_item item = contact_items.get(position);
        holder.contact_img.setImageBitmap(item.getContact_img());
        holder.contact_type.setText(item.getContact_type());
        holder.contact_name.setText(item.getContact_name());
        holder.contact_no.setText(item.getCall_no());
        holder.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ph = item.getCall_no();
                // The number is stored without dashes and spaces, so 98765 432-10 becomes
                // 9876543210, while the snackbar still shows the number as listed.
                String no = ph.replace("-", "").replace(" ", "");
                Cursor rs = db.rawQuery("Select no from blocked where no=?", new String[]{no});
                // The message is picked before inserting, based on whether the cleaned number is
                // already stored, so a repeated tap reports Already Added and inserts nothing.
                String msg = rs.getCount() > 0 ? "Already Added in Block List" : item.getContact_name() + " - " + ph + " Added in BlockList";
                try {
                    if (rs.getCount() == 0) {
                        db.execSQL("INSERT INTO blocked VALUES(?);", new Object[]{no});
                        // Only a new insert reopens the block list, which reads the table again.
                        c.startActivity(new Intent(c, Callblocker.class));
                    }
                    Snackbar sb = Snackbar.make(c.findViewById(android.R.id.content), msg, Snackbar.LENGTH_LONG);
                    ((TextView) sb.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.RED);
                    sb.show();
                } catch (Exception e) {
                    Log.e("db", "Db", e);
                }
                // Closed after the try, so the cursor is closed even when the insert or the
                // snackbar throws.
                rs.close();
            }
        });
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without CALL_PHONE the tap only asks for it, with request code 1; the user has
                // to tap again after granting it.
                if (ContextCompat.checkSelfPermission(c, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(c, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                } else {
                    Intent call = new Intent(Intent.ACTION_CALL);
                    // Needed because the call is started from the application context, which is
                    // not an activity.
                    call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    call.setData(Uri.parse("tel:" + item.getCall_no()));
                    c.getApplicationContext().startActivity(call);
                }
            }
        });
        holder.llExpandArea.setVisibility(position == expandedPosition ? View.VISIBLE : View.GONE);
    }

    @Override
    public int getItemCount() {
        return contact_items.size();
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    /**
     * Filter runs performFiltering on a worker thread and publishResults on the UI thread.
     */
    private final Filter filter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Blocks until the Contact activity's loader thread has ended, so the whole contact
            // list is searched; the adapter's activity must therefore be a Contact.
            try {
                ((Contact) c).loader.join();
            } catch (InterruptedException e) {
                Log.e("", "", e);
            }
            // Matching ignores case and finds the query anywhere in the name or the number: "an"
            // keeps Ann and DANA, and an empty query keeps every row.
            String query = constraint.toString().toLowerCase();
            List<contact_item> found = new ArrayList<contact_item>();
            // Scans a snapshot, because publishResults changes contact_items on the UI thread.
            for (contact_item item : new ArrayList<contact_item>(contact_items))
                if (item.getContact_name().toLowerCase().contains(query) || item.getCall_no().toLowerCase().contains(query))
                    found.add(item);
            FilterResults results = new FilterResults();
            results.values = found;
            results.count = found.size();
            return results;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the contents of the list the adapter was given, keeping the same list
            // object.
            contact_items.clear();
            contact_items.addAll((List<contact_item>) results.values);
            // Positions now refer to the new rows, so any expanded row is collapsed.
            expandedPosition = -1;
            notifyDataSetChanged();
        }
    };
}
