// Stand-in for the PulmListView library view (com.zhengyi.library): only what this app calls; not the vendor's code.
// A ListView that asks its listener for more items when the user scrolls to the end, showing a loading
// footer until onFinishLoading.
package com.zhengyi.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import java.util.List;

public class PulmListView extends ListView {

    public interface OnPullUpLoadMoreListener {
        void onPullUpLoadMore();
    }

    private OnPullUpLoadMoreListener loadMoreListener;
    private OnScrollListener userScrollListener;
    private LinearLayout footer;
    private ProgressBar footerProgress;
    private boolean loading;
    private boolean allLoaded;
    private int scrollState = OnScrollListener.SCROLL_STATE_IDLE;

    public PulmListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PulmListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        footer = new LinearLayout(context);
        footer.setGravity(Gravity.CENTER);
        footerProgress = new ProgressBar(context);
        footerProgress.setVisibility(GONE);
        footer.addView(footerProgress);
        addFooterView(footer, null, false);
        super.setOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int state) {
                scrollState = state;
                if (state == SCROLL_STATE_IDLE) maybeLoadMore();
                if (userScrollListener != null) userScrollListener.onScrollStateChanged(view, state);
            }

            @Override
            public void onScroll(AbsListView view, int first, int visible, int total) {
                if (scrollState != SCROLL_STATE_IDLE) maybeLoadMore();
                if (userScrollListener != null) userScrollListener.onScroll(view, first, visible, total);
            }
        });
    }

    /** Only a user's scroll that reaches the last row asks for more; layout passes alone never do. */
    private void maybeLoadMore() {
        ListAdapter adapter = getAdapter();
        boolean hasItems = adapter != null && adapter.getCount() > getHeaderViewsCount() + getFooterViewsCount();
        if (loadMoreListener == null || loading || allLoaded || !hasItems
                || getLastVisiblePosition() < adapter.getCount() - 1 - getFooterViewsCount()) {
            return;
        }
        loading = true;
        footerProgress.setVisibility(VISIBLE);
        loadMoreListener.onPullUpLoadMore();
    }

    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        userScrollListener = listener;
    }

    public void setOnPullUpLoadMoreListener(OnPullUpLoadMoreListener listener) {
        loadMoreListener = listener;
    }

    /**
     * Ends a load: hides the footer; with isLoadedAllItems no more loads are asked for. newItems, when
     * given, are added to an ItemListAdapter's items (replacing them when firstPage is true). The list's
     * adapter is told its data changed, as callers add their new rows before they call this.
     */
    @SuppressWarnings("unchecked")
    public void onFinishLoading(boolean isLoadedAllItems, List<?> newItems, boolean firstPage) {
        loading = false;
        allLoaded = isLoadedAllItems;
        footerProgress.setVisibility(GONE);
        ListAdapter adapter = getAdapter();
        if (adapter instanceof android.widget.HeaderViewListAdapter) {
            adapter = ((android.widget.HeaderViewListAdapter) adapter).getWrappedAdapter();
        }
        if (newItems != null && adapter instanceof ItemListAdapter) {
            ItemListAdapter<Object> itemAdapter = (ItemListAdapter<Object>) adapter;
            if (firstPage) itemAdapter.items.clear();
            itemAdapter.items.addAll(newItems);
        }
        if (adapter instanceof BaseAdapter) {
            ((BaseAdapter) adapter).notifyDataSetChanged();
        }
    }
}
