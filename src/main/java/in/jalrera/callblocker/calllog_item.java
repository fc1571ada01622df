/*
 * Holds one displayed row of call data: the contact's picture and name, an icon for the call's
 * direction, its time and duration texts, and the number.
 */
package in.jalrera.callblocker;

import android.graphics.Bitmap;

/**
 * One row of the call log or of the recordings list.
 */
public class calllog_item {
    /**
     * call_type is an icon bitmap, not a code; the adapters put it straight into an image view.
     */
    Bitmap contact_img, call_type;
    /**
     * call_timing has no getter, so record_customadapter reads the field directly.
     */
    String contact_name, call_timing, call_duration, call_no;

    public calllog_item(Bitmap contact_img, String contact_name, Bitmap call_type, String call_timing, String call_duration, String call_no) {
        this.contact_img = contact_img;
        this.contact_name = contact_name;
        this.call_type = call_type;
        this.call_timing = call_timing;
        this.call_duration = call_duration;
        this.call_no = call_no;
    }

    public Bitmap getContact_img() {
        return contact_img;
    }

    public String getContact_name() {
        return contact_name;
    }

    public Bitmap getCall_type() {
        return call_type;
    }

    public String getCall_duration() {
        return call_duration;
    }

    public String getCall_no() {
        return call_no;
    }
}
