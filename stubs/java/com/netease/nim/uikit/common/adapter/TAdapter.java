// Stand-in for the NetEase NIM UIKit class TAdapter: only what this app calls; not the vendor's code.
// A BaseAdapter over the list; each row shows its item's text.
package com.netease.nim.uikit.common.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class TAdapter extends BaseAdapter {

    protected final Context context;
    protected final List<?> items;
    protected final TAdapterDelegate delegate;

    public TAdapter(Context context, List<?> items, TAdapterDelegate delegate) {
        this.context = context;
        this.items = items;
        this.delegate = delegate;
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // The delegate is never used in this stub; every row is a plain TextView showing
        // String.valueOf(item).
        view.setText(String.valueOf(getItem(position)));
        return view;
    }
}
