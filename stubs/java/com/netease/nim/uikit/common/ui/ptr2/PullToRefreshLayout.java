// Stand-in for the NetEase NIM UIKit view PullToRefreshLayout: only what this app calls; not the vendor's code.
// A FrameLayout around one scrolling child: pulling down at its top refreshes, pulling up at its end loads more.
package com.netease.nim.uikit.common.ui.ptr2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class PullToRefreshLayout extends FrameLayout {

    public interface OnRefreshListener {
        void onPullDownToRefresh();

        void onPullUpToRefresh();
    }

    private final ProgressBar header;
    private final ProgressBar footer;
    private final int touchSlop;
    private final float threshold;
    private OnRefreshListener listener;
    private boolean pullUpEnable = true;
    private boolean targetScrollWithLayout = true;
    private boolean loading;
    private float downY;
    private int pulling; // 1 down, -1 up, 0 none

    public PullToRefreshLayout(Context context) {
        this(context, null);
    }

    public PullToRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 64 * getResources().getDisplayMetrics().density;
        header = new ProgressBar(context);
        footer = new ProgressBar(context);
        header.setVisibility(GONE);
        footer.setVisibility(GONE);
        addView(header, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        addView(footer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        this.listener = listener;
    }

    public void setPullUpEnable(boolean enable) {
        pullUpEnable = enable;
    }

    public void setTargetScrollWithLayout(boolean scrollWithLayout) {
        targetScrollWithLayout = scrollWithLayout;
    }

    public void setRefreshing(boolean refreshing) {
        header.setVisibility(refreshing ? VISIBLE : GONE);
        header.bringToFront();
    }

    private boolean isRefreshing() {
        return header.getVisibility() == VISIBLE;
    }

    public void stopLoading() {
        loading = false;
        footer.setVisibility(GONE);
    }

    private View target() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child != header && child != footer) return child;
        }
        return null;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        View target = target();
        if (target == null) return false;
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = 0;
        } else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && pulling == 0) {
            float dy = ev.getY() - downY;
            if (dy > touchSlop && !target.canScrollVertically(-1) && !isRefreshing()) {
                pulling = 1;
            } else if (dy < -touchSlop && pullUpEnable && !target.canScrollVertically(1) && !loading) {
                pulling = -1;
            }
        }
        return pulling != 0;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View target = target();
        if (target == null) return false;
        float pull = (ev.getY() - downY) / 2;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return true;
            case MotionEvent.ACTION_MOVE:
                if (targetScrollWithLayout && pulling != 0) target.setTranslationY(pull);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                target.setTranslationY(0);
                boolean released = ev.getActionMasked() == MotionEvent.ACTION_UP && Math.abs(pull) >= threshold;
                if (released && pulling == 1) {
                    setRefreshing(true);
                    if (listener != null) listener.onPullDownToRefresh();
                } else if (released && pulling == -1) {
                    loading = true;
                    footer.setVisibility(VISIBLE);
                    footer.bringToFront();
                    if (listener != null) listener.onPullUpToRefresh();
                }
                pulling = 0;
                return true;
        }
        return super.onTouchEvent(ev);
    }
}
