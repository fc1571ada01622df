/*
 * Shows blocked contacts in a RecyclerView, with one row expanded at a time to reveal its call and
 * unblock actions. A click listener added in the constructor records expandedPosition and rebinds
 * the old and new rows, and onBindViewHolder shows the expand area only for that position. Unblock
 * deletes the number from the "blocked" table, removes the item from the shared list and
 * refreshes. Call asks for the CALL_PHONE permission when it is missing, and otherwise places the
 * call at once.
 */
package in.jalrera.callblocker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class block_customadapter extends RecyclerView.Adapter<block_customadapter.RecordHolder> {
    Activity context;
    List<contact_item> blocked_items;
    SQLiteDatabase db;
    HashMap<String, Integer> mapIndex;
    String[] sections;
    RecyclerView list;


    /**
     * The item list is the caller's own list, so removals here change it too. Click handling is
     * attached to the given RecyclerView.
     */
    public block_customadapter(Activity context, RecyclerView list, SQLiteDatabase db, List<contact_item> blocked_items) {
        try {
            this.context = context;
            this.blocked_items = blocked_items;
            this.db = db;
            this.list = list;
            ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    // Rebinding the old expanded row collapses it. With row 2 expanded, a click on
                    // row 5 rebinds 2, which collapses, and 5, which expands.
                    if (expandedPosition >= 0) {
                        notifyItemChanged(expandedPosition);
                    }
                    // Clicking the expanded row again keeps it expanded, since the position stays
                    // the same.
                    expandedPosition = position;
                    notifyItemChanged(expandedPosition);

                }
            });
        } catch (Exception e) {
            Log.e("", "", e);
        }
    }

    @Override
    public RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.contact_item, parent, false);
        return new RecordHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecordHolder holder, final int position) {
        // which item we are working with based on position
        final contact_item item = blocked_items.get(position);
        holder.contact_img.setImageBitmap(item.getContact_img());
        holder.contact_type.setText(item.getContact_type());
        holder.contact_name.setText(item.getContact_name());
        holder.contact_no.setText(item.getCall_no());
        holder.unblock.setText("Un Block");
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission the tap only asks for it and places no call; the user
                // must tap again once it is granted.
                if (ContextCompat.checkSelfPermission(context, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(context, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                } else {
                    Intent call = new Intent(Intent.ACTION_CALL);
                    // The call is started from the application context, which needs
                    // FLAG_ACTIVITY_NEW_TASK; ACTION_CALL dials straight away, without the dialer
                    // screen.
                    call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    call.setData(Uri.parse("tel:" + blocked_items.get(position).getCall_no()));
                    context.getApplicationContext().startActivity(call);
                }
            }
        });

        holder.unblock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final String ph = blocked_items.get(position).getCall_no();
                final String name = blocked_items.get(position).getContact_name();
                // The number is normalized before matching: "98 76-54" becomes "987654". delete
                // returns the count of rows removed.
                int del = db.delete("blocked", "no=?", new String[]{ph.replace(" ", "").replace("-", "").trim()});
                // The list and the message change only when a row was actually deleted.
                if (del > 0) {
                    Snackbar sb = Snackbar.make(context.findViewById(android.R.id.content), name.toString() + " - " + ph + " Deleted from BlockList", Snackbar.LENGTH_LONG);
                    ((TextView) sb.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.RED);
                    sb.show();
                    // Removed by the bound position, followed by a full refresh so later rows
                    // rebind with their new positions.
                    blocked_items.remove(position);
                    notifyDataSetChanged();
                }
            }
        });
        if (position == expandedPosition) {
            holder.llExpandArea.setVisibility(View.VISIBLE);

        } else {
            holder.llExpandArea.setVisibility(View.GONE);
        }
    }

    /**
     * -1 means no row is expanded.
     */
    private int expandedPosition = -1;
    @Override
    public int getItemCount() {
        return blocked_items.size();
    }

    static class RecordHolder extends RecyclerView.ViewHolder {
        ImageView contact_img;
        TextView contact_type;
        TextView contact_name;
        TextView contact_no;
        TextView call, unblock;
        LinearLayout llExpandArea;

        public RecordHolder(View row) {
            super(row);
            contact_img = row.findViewById(R.id.contact_contact_img);
            contact_type = row.findViewById(R.id.contact_contact_type);
            contact_name = row.findViewById(R.id.contact_contact_name);
            contact_no = row.findViewById(R.id.contact_contact_no);
            llExpandArea = row.findViewById(R.id.llExpandArea);
            call = row.findViewById(R.id.call_txt);
            unblock = row.findViewById(R.id.block_txt);
        }
    }
}
