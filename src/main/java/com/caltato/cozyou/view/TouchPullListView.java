/*
 * A pull-to-load list placed inside a scrolling parent that shares each drag with it. On touch
 * down it asks its grandparent not to intercept; on each move it hands the drag back once the list
 * cannot scroll further that way. bindScrollView must be called before any upward drag, since
 * those moves read the bound scroll view.
 */
package com.caltato.cozyou.view;

import android.content.Context;
import androidx.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

import com.zhengyi.library.PulmListView;

public class TouchPullListView extends PulmListView {

    private ScrollView scrollView;
    private int scrollThreshold;

    public TouchPullListView(Context context) {
        super(context, null);
    }

    public TouchPullListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    public TouchPullListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private float lastTouchY;

    @Override
    @RequiresApi(api = 19)
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            getParent().getParent().requestDisallowInterceptTouchEvent(true);
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            if (lastTouchY > ev.getY()) {

                // Finger moving up: the parent takes over when the list is at its bottom or the
                // bound scroll view is above the threshold, e.g. threshold 200 with scrollY 150
                // releases the drag.
                if (!canScrollList(1) || scrollView.getScrollY() < scrollThreshold) {
                    getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            } else if (ev.getY() > lastTouchY) {
                if (!canScrollList(-1)) {
                    getParent().getParent().requestDisallowInterceptTouchEvent(false);
                    return false;
                }
            }
        }
        // Only events passed on to the list update lastTouchY; released moves leave it unchanged.
        lastTouchY = ev.getY();
        return super.dispatchTouchEvent(ev);
    }

    private PulmListView.OnPullUpLoadMoreListener pullUpListener2;

    public void bindScrollView(ScrollView scrollView, int threshold) {
        this.scrollView = scrollView;
        this.scrollThreshold = threshold;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // MeasureSpec keeps its mode in the top two bits, so Integer.MAX_VALUE >> 2 is the largest
        // size it carries; AT_MOST with it lets the list measure to the full height of its rows.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnScrollPullUpLoadMoreListener(PulmListView.OnPullUpLoadMoreListener listener) {
        this.pullUpListener2 = listener;
    }
}
