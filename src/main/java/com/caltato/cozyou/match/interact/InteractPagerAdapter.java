/*
 * Supplies the pager with one fragment per MatchTab value, stored at the tab's tabIndex, and takes
 * page titles from each tab's resId. The constructor fills the slots up front, reusing fragments
 * the manager already holds before creating new ones; page count and cache count both equal the
 * number of tabs.
 */
package com.caltato.cozyou.match.interact;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.caltato.cozyou.common.ui.viewpager.FragmentTabPagerAdapter;
import com.caltato.cozyou.match.model.MatchTab;
import com.caltato.cozyou.match.interact2.BaseTabFragment;

import java.util.List;

public class InteractPagerAdapter extends FragmentTabPagerAdapter {

    @Override
    public int getCacheCount() {
        return MatchTab.values().length;
    }

    public InteractPagerAdapter(FragmentManager fm, Context context, ViewPager viewPager) {
        super(fm, MatchTab.values().length, context.getApplicationContext(), viewPager);
        MatchTab[] tabs = MatchTab.values();
        for (MatchTab matchTab : tabs) {
            BaseTabFragment tabFragment = null;
            try {
                // Reuse a fragment the manager already restored for this tab, if any
                List<Fragment> fragments = fm.getFragments();
                if (fragments != null) {
                    for (Fragment f : fragments) {
                        // Exact class match, not instanceof, so a subclass of another tab's class
                        // is not taken for this tab.
                        if (f.getClass() == matchTab.clazz) {
                            tabFragment = (BaseTabFragment) f;
                            break;
                        }
                    }
                }
                if (tabFragment == null) tabFragment = matchTab.clazz.newInstance();
                // Reused and new fragments alike get this adapter and their tab before being
                // stored.
                tabFragment.setState(this);
                tabFragment.bindTab(matchTab);
                this.fragments[matchTab.tabIndex] = tabFragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return MatchTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        MatchTab tab = MatchTab.fromPosition(position);

        // Zero means no title: an unknown position, where fromPosition gives null, or a tab whose
        // resId is 0 yields an empty string.
        int resId = 0;
        if (tab != null) {
            resId = tab.resId;
        }

        return resId != 0 ? context.getText(resId) : "";
    }
}
