/*
 * A ScrollView that leaves gestures to a registered ListView: a touch inside that list's on-screen
 * bounds is not intercepted, so the list scrolls itself; elsewhere, or with no list set, normal
 * scrolling applies.
 */
package com.caltato.cozyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ScrollView;

public class NestedListScrollView extends ScrollView {

    private ListView listView;

    public NestedListScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NestedListScrollView(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return listView != null && isTouchInsideView(listView, ev) ? false : super.onInterceptTouchEvent(ev);
    }

    private boolean isTouchInsideView(View v, MotionEvent event) {
        float eventX = event.getRawX();
        float eventY = event.getRawY();
        int[] l = new int[2];
        v.getLocationOnScreen(l);
        int left = l[0];
        int right = left + v.getWidth();
        int top = l[1];
        int bottom = top + v.getHeight();
        // Raw screen coordinates are compared with getLocationOnScreen and the bounds are strict,
        // so for a view at left 0 and width 100 a touch at x 0 or 100 is outside while x 50 is
        // inside.
        return left < eventX && eventX < right && top < eventY && eventY< bottom;
    }

    public ListView getListView() {
        return listView;
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
