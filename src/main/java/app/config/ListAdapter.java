/*
 * Abstract BaseAdapter that keeps its rows in the public items list and calls notifyDataSetChanged
 * after each bulk change so attached list views redraw; subclasses supply the per-row methods.
 */
package app.config;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

public abstract class ListAdapter<T> extends BaseAdapter {

    public List<T> items = new ArrayList<>();

    public ListAdapter() {
    }

    /**
     * Stores the given list itself, not a copy, so later changes made through either reference
     * affect the other.
     */
    public ListAdapter(List<T> items) {
        this.items = items;
    }

    public void insertItems(int index, List<T> items) {
        this.items.addAll(index, items);
        notifyDataSetChanged();
    }

    public void setItems(List<T> items, boolean replace) {
        if (replace) {
            this.items.clear();
        }
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public void clearItems() {
        this.items.clear();
        notifyDataSetChanged();
    }


}
