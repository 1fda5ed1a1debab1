/*
 * Base adapter for a tabbed ViewPager that holds one TabFragment slot per page. It sends page
 * selection, current-tab clicks and current-tab double taps to that page's onCurrent. The
 * fragments array is sized here but not filled here. lastPosition records the page most recently
 * notified, so scroll events notify again only when the page changes.
 */
package app.ui.pager;

import android.content.Context;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.caltato.cozyou.common.ui.viewpager.PagerSlidingTabStrip;
import com.netease.nim.uikit.common.fragment.TabFragment;

/**
 * 带滑动Tab的ViewPager适配器基类：每页一个TabFragment，页面选中时通知该页onCurrent
 */
public abstract class BasePagerAdapter extends FragmentPagerAdapter implements
        PagerSlidingTabStrip.OnTabClickListener, PagerSlidingTabStrip.OnTabDoubleTapListener {

    protected final TabFragment[] fragments;
    protected final Context context;
    private int lastPosition = -1;

    public BasePagerAdapter(FragmentManager fm, int count, Context context, ViewPager pager) {
        super(fm);
        this.fragments = new TabFragment[count];
        this.context = context;
    }

    public abstract int getCacheCount();

    @Override
    public TabFragment getItem(int position) {
        // Out-of-range positions and empty slots return null, which onPageSelected treats as
        // nothing to notify.
        return position >= 0 && position < fragments.length ? fragments[position] : null;
    }

    public void onPageSelected(int position) {
        TabFragment fragment = getItem(position);
        if (fragment == null) {
            return;
        }
        // Set only when a fragment exists, so a later scroll to an empty slot still differs from
        // lastPosition.
        lastPosition = position;
        fragment.onCurrent();
    }

    public void onPageScrolled(int position) {
        // Filters repeated scroll callbacks for the same page: many calls with position 2 notify
        // page 2 once.
        if (position != lastPosition) {
            onPageSelected(position);
        }
    }

    @Override
    public void onCurrentTabClicked(int position) {
        // Clicking or double-tapping the current tab notifies the page again even though it is
        // already current.
        onPageSelected(position);
    }

    @Override
    public void onCurrentTabDoubleTap(int position) {
        onPageSelected(position);
    }
}
