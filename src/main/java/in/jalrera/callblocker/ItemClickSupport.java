/*
 * Turns taps on RecyclerView rows into callbacks carrying the row's adapter position: addTo
 * registers an attach listener that gives each row a click listener as it appears, and
 * setOnItemClickListener sets the callback those listeners call.
 */
package in.jalrera.callblocker;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Reports taps on a RecyclerView's rows: every row view attached to the list gets a click listener that
 * calls the OnItemClickListener with that row's adapter position.
 */
public class ItemClickSupport {
    private final RecyclerView list;
    private OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    private ItemClickSupport(RecyclerView recyclerView) {
        list = recyclerView;
        // Listeners are set as rows attach, so both new and recycled rows get one, and detaching
        // needs no cleanup.
        list.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // NO_POSITION comes back for a row with no current adapter position, such
                        // as one being removed; such taps, and taps made before a listener is set,
                        // are dropped.
                        int position = list.getChildAdapterPosition(v);
                        if (listener != null && position != RecyclerView.NO_POSITION)
                            listener.onItemClicked(list, position, v);
                    }
                });
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        return new ItemClickSupport(view);
    }

    /**
     * Returns this so that this call can be chained straight after addTo.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
        return this;
    }
}
