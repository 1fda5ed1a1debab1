/*
 * Builds one lazily loaded tab fragment for each InteractTab value and supplies the page count and
 * titles to a ViewPager. For each tab, the constructor first looks for a fragment of that exact
 * class already held by the FragmentManager, so fragments restored after recreation are reused
 * instead of duplicated. It then links each fragment to this adapter and to its tab, and stores it
 * at the tab's index.
 */
package app.interact.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.article.feed.LazyTabFragment;
import app.interact.model.InteractTab;
import app.ui.pager.BasePagerAdapter;

import java.util.List;

public class InteractPagerAdapter extends BasePagerAdapter {

    public InteractPagerAdapter(FragmentManager fm, Context context, ViewPager viewPager) {
        super(fm, InteractTab.values().length, context.getApplicationContext(), viewPager);

        for (InteractTab tab : InteractTab.values()) {
            try {
                LazyTabFragment fragment = null;
                // reuse a fragment that the manager already holds for this tab
                List<Fragment> addedFragments = fm.getFragments();
                if (addedFragments != null) {
                    for (Fragment addedFragment : addedFragments) {
                        // Class equality is exact, so a subclass instance does not count as a
                        // match.
                        if (addedFragment.getClass() == tab.fragmentClass) {
                            fragment = (LazyTabFragment) addedFragment;
                            break;
                        }
                    }
                }
                if (fragment == null) {
                    fragment = tab.fragmentClass.newInstance();
                }
                fragment.setState(this);
                fragment.setTab(tab);
                fragments[tab.index] = fragment;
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
    public int getCacheCount() {
        return InteractTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        InteractTab i = InteractTab.fromPosition(position);
        // A position with no tab, or a tab whose title is 0, gets an empty title.
        int resId = i != null ? i.titleRes : 0;
        return resId != 0 ? context.getText(resId) : "";
    }
}
