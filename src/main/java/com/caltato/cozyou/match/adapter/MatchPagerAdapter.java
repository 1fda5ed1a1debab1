/*
 * Supplies one fragment per InteractTab to a view pager and gives each page its title from the
 * tab's string resource. The constructor first looks for a fragment of each tab's exact class
 * already held by the FragmentManager and reuses it, creating a new one only when none matches.
 * Each fragment gets this adapter and its tab, and is stored in the fragments array at the tab's
 * index.
 */
package com.caltato.cozyou.match.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import com.caltato.cozyou.common.ui.viewpager.FragmentPagerAdapterBase;
import com.caltato.cozyou.match.model.InteractTab;
import com.caltato.cozyou.match.interact.BaseContainerFragment;

import java.util.List;

public class MatchPagerAdapter extends FragmentPagerAdapterBase {

    @Override
    public int getCacheCount() {
        return InteractTab.values().length;
    }

    public MatchPagerAdapter(FragmentManager fm, Context context, ViewPager viewPager) {
        super(fm, InteractTab.values().length, context.getApplicationContext(), viewPager);

        // 缓存fragment
        for (InteractTab tab : InteractTab.values()) {
            BaseContainerFragment fragment = null;
            try {
                List<Fragment> fList = fm.getFragments();
                if (fList != null) {
                    for (Fragment f : fList) {
                        // The match uses exact class equality, so an instance of a subclass is not
                        // reused.
                        if (f.getClass() == tab.clazz) {
                            fragment = (BaseContainerFragment) f;
                            break;
                        }
                    }
                }
                if (fragment == null) {
                    fragment = tab.clazz.newInstance();
                }
                fragment.setState(this);
                fragment.setTab(tab);
                // If newInstance throws, the exception is only printed and this tab's slot is
                // never assigned.
                fragments[tab.tabIndex] = fragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public int getCount() {
        return InteractTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        InteractTab tab = InteractTab.fromTabIndex(position);
        // When fromTabIndex finds no tab or the tab's resId is 0, the page title is the empty
        // string.
        int titleID = tab != null ? tab.resId : 0;

        return titleID != 0 ? context.getText(titleID) : "";
    }
}
