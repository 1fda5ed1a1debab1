/*
 * ViewPager that asks its parent not to intercept any touch whose raw screen x is strictly inside
 * the middle three quarters of its last measured width, so only touches near the edges can reach a
 * parent's gesture handling.
 */
package com.caltato.cozyou.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

public class SlideViewPager extends ViewPager {

    private int viewWidth;

    public SlideViewPager(Context context) {
        super(context);
    }

    public SlideViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // For example, with a width of 800 any x between 100 and 700 claims the touch; before the
        // first measure the width is 0, so no touch qualifies.
        if(ev.getRawX()>viewWidth/8 && ev.getRawX()< viewWidth*7/8)
            getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);

    }

}
