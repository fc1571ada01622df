/*
 * Binds recording rows to the call log's row layout and holder, copying each calllog_item's
 * picture, type icon and texts into the views. It handles no taps and binds the list it was given,
 * so whoever changes that list must notify the adapter.
 */
package in.jalrera.callblocker;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import java.util.List;

/**
 * Adapter for call recordings: each row shows the number, contact name and picture, date, direction and
 * duration of one recording.
 */
public class record_customadapter extends RecyclerView.Adapter<calllog_customadapter.RecordHolder> {
    private List<calllog_item> record_items;
    Activity c;
    SQLiteDatabase db;
    RecyclerView list;

    record_customadapter(Activity context, RecyclerView list, SQLiteDatabase db, List<calllog_item> record_items) {
        c = context;
        this.list = list;
        this.db = db;
        this.record_items = record_items;
    }

    @Override
    public calllog_customadapter.RecordHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Uses calllog_customadapter's holder type with the calllog_item layout, so recordings
        // look like call log rows.
        return new calllog_customadapter.RecordHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.calllog_item, parent, false));
    }

    @Override
    public void onBindViewHolder(calllog_customadapter.RecordHolder holder, int position) {
        calllog_item item = record_items.get(position);
        holder.contact_img.setImageBitmap(item.getContact_img());
        holder.call_type.setImageBitmap(item.getCall_type());
        holder.call_duration.setText(item.getCall_duration());
        // Read from the field directly, because calllog_item has no getter for call_timing.
        holder.call_timing.setText(item.call_timing);
        holder.contact_name.setText(item.getContact_name());
        holder.contact_no.setText(item.getCall_no());
    }

    @Override
    public int getItemCount() {
        // The count follows the given list, so changes to that list show once the adapter is
        // notified.
        return record_items.size();
    }
}
