/*
 * Shows call log entries in a RecyclerView, with one row expanded at a time to reveal its call and
 * block actions. A click listener added in the constructor stores expandedPosition and rebinds the
 * old and new rows, and onBindViewHolder shows the expand area only for that row. Block normalizes
 * the number and checks the "blocked" table. A number not yet there is inserted, the Callblocker
 * activity is started and a red snackbar confirms it; one already there gets only an "Already
 * Added" snackbar. Call asks for CALL_PHONE when it is missing, and otherwise places the call
 * directly.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

public class calllog_customadapter extends RecyclerView.Adapter<calllog_customadapter.RecordHolder> {
    private List<calllog_item> calllog_items;
    Activity c;
    SQLiteDatabase db;
    RecyclerView list;
    SharedPreferences.Editor editor;
    private int expandedPosition = -1;

    /**
     * The item list is the caller's own list. Click handling is attached to the given
     * RecyclerView.
     */
    calllog_customadapter(Activity context, RecyclerView list, SQLiteDatabase db, List<calllog_item> calllog_items, SharedPreferences.Editor editor) {
        c = context;
        this.list = list;
        this.calllog_items = calllog_items;
        this.db = db;
        this.editor = editor;

        ItemClickSupport.addTo(list).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Rebinds the previously expanded row so it collapses; -1 means none, so nothing
                // is rebound on the first click.
                if (expandedPosition >= 0) {
                    notifyItemChanged(expandedPosition);
                }
                expandedPosition = position;
                notifyItemChanged(expandedPosition);

            }
        });
    }


    public static class RecordHolder extends RecyclerView.ViewHolder {
        ImageView contact_img, call_type;
        TextView call_duration, call_timing;
        TextView contact_name;
        TextView contact_no;
        TextView call;
        TextView block;
        LinearLayout llExpandArea;

        public RecordHolder(View itemView) {
            super(itemView);
            contact_img = itemView.findViewById(R.id.calllog_contact_img);
            call_type = itemView.findViewById(R.id.calllog_call_type);
            call_duration = itemView.findViewById(R.id.calllog_call_duration);
            call_timing = itemView.findViewById(R.id.calllog_call_timing);
            contact_name = itemView.findViewById(R.id.calllog_contact_name);
            contact_no = itemView.findViewById(R.id.calllog_no);
            llExpandArea = itemView.findViewById(R.id.llExpandArea);
            call = itemView.findViewById(R.id.call_txt);
            block = itemView.findViewById(R.id.block_txt);
        }
    }

    @Override
    public calllog_customadapter.RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.calllog_item, parent, false);
        return new RecordHolder(itemView);
    }

    @Override
    public void onBindViewHolder(calllog_customadapter.RecordHolder holder, final int position) {
        // which item we are working with based on position
        final calllog_item item = calllog_items.get(position);
        holder.contact_name.setText(item.getContact_name());
        holder.contact_img.setImageBitmap(item.getContact_img());
        holder.call_type.setImageBitmap(item.getCall_type());
        holder.call_duration.setText(item.getCall_duration());
        // Reads the item's call_timing field directly rather than through a getter.
        holder.call_timing.setText(item.call_timing);
        holder.contact_no.setText(item.getCall_no());
        holder.block.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String ph = calllog_items.get(position).getCall_no();
                String name = calllog_items.get(position).getContact_name();
                // Dashes then spaces are removed, so "98-76 54" is looked up as "987654", the same
                // form the insert below stores.
                Cursor rs = db.rawQuery("Select no from blocked where no=?", new String[]{ph.replace("-", "").replace(" ", "")});
                if (rs != null && rs.getCount() > 0) {
                    Snackbar sb = Snackbar.make(c.findViewById(android.R.id.content), "Already Added in Block List", Snackbar.LENGTH_LONG);
                    ((TextView) sb.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.RED);
                    sb.show();
                } else {
                    try {
                        // VALUES with a single value only works when the blocked table has exactly
                        // one column.
                        db.execSQL("INSERT INTO blocked VALUES(?);", new Object[]{ph.replace("-", "").replace(" ", "")});
                        // The Callblocker activity starts before the snackbar, which is attached
                        // to this activity's content view.
                        c.startActivity(new Intent(c, Callblocker.class));
                        Snackbar sb = Snackbar.make(c.findViewById(android.R.id.content), name.toString() + " - " + ph + " Added in BlockList", Snackbar.LENGTH_LONG);
                        ((TextView) sb.getView().findViewById(R.id.snackbar_text)).setTextColor(Color.RED);
                        sb.show();
                    } catch (Exception e) {
                        // An insert failure is logged, and no snackbar is shown.
                        Log.e("db", "Db", e);
                    }
                }
                rs.close();
            }
        });
        holder.call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission the tap only asks for it, and the user must tap again to
                // call.
                if (ContextCompat.checkSelfPermission(c, android.Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(c, new String[]{android.Manifest.permission.CALL_PHONE}, 1);
                } else {
                    Intent call = new Intent(Intent.ACTION_CALL);
                    // Needed because the call is started from the application context; ACTION_CALL
                    // dials without showing the dialer.
                    call.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    call.setData(Uri.parse("tel:" + calllog_items.get(position).getCall_no()));
                    c.getApplicationContext().startActivity(call);
                }
            }
        });
        // Only the row at expandedPosition shows its actions; every other row hides them.
        if (position == expandedPosition) {
            holder.llExpandArea.setVisibility(View.VISIBLE);

        } else {
            holder.llExpandArea.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return calllog_items.size();
    }
}
