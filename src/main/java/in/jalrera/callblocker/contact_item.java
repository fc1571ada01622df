/*
 * Holds one displayed row of contact data: the picture, the name, a phone type label and the
 * number.
 */
package in.jalrera.callblocker;

import android.graphics.Bitmap;

/**
 * One row of the contacts list or of the block list.
 */
public class contact_item {
    Bitmap contact_img;
    /**
     * contact_type holds a label such as Mobile in the contacts list; the block list passes an
     * empty string.
     */
    String contact_name, contact_type, call_no;

    public contact_item(Bitmap contact_img, String contact_name, String contact_type, String call_no) {
        this.contact_img = contact_img;
        this.contact_name = contact_name;
        this.contact_type = contact_type;
        this.call_no = call_no;
    }

    public Bitmap getContact_img() {
        return contact_img;
    }

    public String getContact_name() {
        return contact_name;
    }

    public String getContact_type() {
        return contact_type;
    }

    public String getCall_no() {
        return call_no;
    }
}
