/*
 * A ViewPager whose swiping between pages can be switched off; it starts off and stays off until
 * setSlide(true) is called.
 */
package com.caltato.cozyou.view;

import android.content.Context;
import androidx.viewpager.widget.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class LockableViewPager extends ViewPager {

    private boolean slideEnabled = false;

    public LockableViewPager(Context context) {
        super(context);
    }

    public LockableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSlide(boolean enabled) {
        this.slideEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While disabled, the pager never intercepts, so child views keep every touch and the base
        // class is not consulted.
        return slideEnabled && super.onInterceptTouchEvent(ev);
    }
}
