/*
 * Horizontal scrolling tab bar tied to a ViewPager. setViewPager builds one tab view per adapter
 * page. Tab taps either move the pager or fire the click and double-tap callbacks. Page events
 * forwarded by the host move an underline indicator and keep the active tab in view. The custom
 * tab listener must be set before setViewPager, because tabs are built from it only at that point.
 * currentPosition and currentOffset are shared between the page callbacks and onDraw, which blends
 * the indicator between the current tab and the next by the scroll offset.
 */
package com.caltato.cozyou.common.ui.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caltato.cozyou.R;

/**
 * 与ViewPager绑定的滑动Tab条。页面事件由宿主的OnPageChangeListener转发进来
 * (onPageScrolled / onPageSelected / onPageScrollStateChanged)。
 * Tab布局由OnCustomTabListener给出，标题写入其中id为tab_title的TextView（或根布局本身是TextView）。
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {

    public interface OnCustomTabListener {
        int getTabLayoutResId(int position);

        boolean screenAdaptation();
    }

    public interface OnTabClickListener {
        void onCurrentTabClicked(int position);
    }

    public interface OnTabDoubleTapListener {
        void onCurrentTabDoubleTap(int position);
    }

    /**
     * Milliseconds allowed between two taps on the current tab for the second to count as a double
     * tap.
     */
    private static final long DOUBLE_TAP_TIMEOUT = 300;

    private final LinearLayout tabsContainer;
    private final Paint indicatorPaint = new Paint();
    private ViewPager pager;
    private OnCustomTabListener customTabListener;
    private OnTabClickListener tabClickListener;
    private OnTabDoubleTapListener tabDoubleTapListener;
    private int currentPosition;
    private float currentOffset;
    /**
     * Uptime of the previous tap on any tab, used for double-tap detection.
     */
    private long lastClickTime;

    public PagerSlidingTabStrip(Context context) {
        this(context, null);
    }

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFillViewport(true);
        setHorizontalScrollBarEnabled(false);
        // A ViewGroup skips onDraw by default, and the indicator is drawn there.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        indicatorPaint.setColor(Color.parseColor("#FF6A88"));
    }

    public void setOnCustomTabListener(OnCustomTabListener listener) {
        this.customTabListener = listener;
    }

    public void setOnTabClickListener(OnTabClickListener listener) {
        this.tabClickListener = listener;
    }

    public void setOnTabDoubleTapListener(OnTabDoubleTapListener listener) {
        this.tabDoubleTapListener = listener;
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // Tabs are rebuilt from scratch, so calling this again after the adapter's page count
        // changes replaces all of them.
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        if (adapter == null) {
            return;
        }
        // Without a custom listener, or when it asks for screen adaptation, tabs share the width
        // equally with weight 1. Otherwise each tab takes its content width and the strip can
        // scroll.
        boolean fill = customTabListener == null || customTabListener.screenAdaptation();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = createTab(i, adapter.getPageTitle(i));
            LinearLayout.LayoutParams lp = fill
                    ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            tabsContainer.addView(tab, lp);
        }
        // The starting position comes from the pager, so the indicator matches a pager already
        // moved away from page 0.
        currentPosition = pager.getCurrentItem();
        updateSelection();
    }

    private View createTab(final int position, CharSequence title) {
        View tab;
        if (customTabListener != null) {
            tab = LayoutInflater.from(getContext()).inflate(customTabListener.getTabLayoutResId(position), tabsContainer, false);
        } else {
            tab = new TextView(getContext());
        }
        // A TextView root is used directly as the title. Otherwise a child with id tab_title is
        // looked up, and a layout without one shows no title.
        TextView titleView = tab instanceof TextView ? (TextView) tab : (TextView) tab.findViewById(R.id.tab_title);
        if (titleView != null) {
            titleView.setText(title);
        }
        tab.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onTabClick(position);
            }
        });
        return tab;
    }

    /**
     * A tap on another page switches the pager. A tap on the current page within 300ms of the
     * previous tap is a double tap; otherwise it is a plain click. For example, taps at 1000ms and
     * 1200ms on the current tab give a click and then a double tap, and a third at 1600ms is a
     * click again. Because lastClickTime updates on every tap, a quick tap right after switching
     * pages also counts as a double tap.
     */
    private void onTabClick(int position) {
        long now = SystemClock.uptimeMillis();
        if (pager.getCurrentItem() != position) {
            pager.setCurrentItem(position);
        } else if (now - lastClickTime < DOUBLE_TAP_TIMEOUT && tabDoubleTapListener != null) {
            tabDoubleTapListener.onCurrentTabDoubleTap(position);
        } else if (tabClickListener != null) {
            tabClickListener.onCurrentTabClicked(position);
        }
        lastClickTime = now;
    }

    private void updateSelection() {
        for (int i = 0; i < tabsContainer.getChildCount(); i++) {
            tabsContainer.getChildAt(i).setSelected(i == currentPosition);
        }
        // Redraws so the indicator moves to the new position.
        invalidate();
    }

    /**
     * Called repeatedly during a swipe, with position being the leftmost visible page and
     * positionOffset running from 0 to 1 toward the next page.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        currentPosition = position;
        currentOffset = positionOffset;
        View tab = tabsContainer.getChildAt(position);
        if (tab != null) {
            // Scrolls so the point the indicator has reached sits about a third of the way in from
            // the left edge; smoothScrollTo clamps values outside the scroll range.
            smoothScrollTo(tab.getLeft() + (int) (tab.getWidth() * positionOffset) - getWidth() / 3, 0);
        }
        invalidate();
    }

    public void onPageSelected(int position) {
        currentPosition = position;
        // Resetting the offset snaps the indicator fully onto the selected tab.
        currentOffset = 0f;
        updateSelection();
    }

    public void onPageScrollStateChanged(int state) {
        // When a swipe settles, this syncs to the pager's actual page in case the last scroll
        // offset left the indicator between tabs.
        if (state == ViewPager.SCROLL_STATE_IDLE && pager != null) {
            onPageSelected(pager.getCurrentItem());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        View tab = tabsContainer.getChildAt(currentPosition);
        if (tab == null) {
            return;
        }
        float left = tab.getLeft();
        float right = tab.getRight();
        View next = tabsContainer.getChildAt(currentPosition + 1);
        // Interpolates toward the next tab. With tab 0 spanning 0 to 100px, tab 1 spanning 100 to
        // 250px and an offset of 0.5, the indicator runs from 50px to 175px.
        if (next != null && currentOffset > 0f) {
            left += (next.getLeft() - left) * currentOffset;
            right += (next.getRight() - right) * currentOffset;
        }
        // The indicator is 2dp tall and drawn along the bottom edge.
        float height = getResources().getDisplayMetrics().density * 2;
        canvas.drawRect(left, getHeight() - height, right, getHeight(), indicatorPaint);
    }
}
