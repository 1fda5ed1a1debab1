/*
 * Builds one lazily loaded page per PostTab value for a ViewPager and reuses any fragment of a
 * matching class that the FragmentManager still holds, such as after a restore. The constructor
 * fills the base class's fragments array by each tab's index and links every fragment back to this
 * adapter and to its tab. Page count, cache count and titles all come from PostTab, and
 * destroyItem does nothing, so pages are never torn down by the pager.
 */
package app.moments.adapter;

import android.content.Context;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.article.feed.LazyTabFragment;
import app.post.tab.PostTab;
import app.ui.pager.BasePagerAdapter;

import java.util.List;

// 说说ViewPager适配器
public class MomentsPagerAdapter extends BasePagerAdapter {

    public MomentsPagerAdapter(FragmentManager fm, Context context, ViewPager viewPager) {
        // The base class receives the application context, not the caller's context, and page
        // titles are later resolved through it.
        super(fm, PostTab.values().length, context.getApplicationContext(), viewPager);
        for(PostTab postTab: PostTab.values()){
            LazyTabFragment fragment = null;
            try {
                List<Fragment> fragmentList = fm.getFragments();
                // reuse the first fragment of this tab's class that the manager still holds
                if(fragmentList!=null) for(Fragment existingFragment: fragmentList)
                    if(existingFragment.getClass() == postTab.fragmentClass) {
                        fragment = (LazyTabFragment) existingFragment;
                        break;
                    }
                // newInstance needs a public no-argument constructor; if reflection fails, the
                // exception is printed and that tab's slot stays unfilled.
                if(fragment == null)
                    fragment = postTab.fragmentClass.newInstance();
                fragment.setState(this);
                fragment.setTabType(postTab);
                // Slots are filled by the tab's own index, not by the order of PostTab.values().
                fragments[postTab.index] = fragment;
            } catch (InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getCount() {
        return PostTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        PostTab postTab = PostTab.getByIndex(position);
        // A position that matches no tab, or a tab with titleRes 0, gives an empty title instead
        // of a resource lookup.
        int titleRes = postTab!=null ? postTab.titleRes : 0;
        return titleRes!=0 ? context.getText(titleRes) : "";
    }

    /**
     * Returns the tab count, the same value as getCount.
     */
    @Override
    public int getCacheCount() {
        return PostTab.values().length;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // pages are kept, nothing is destroyed
    }
}
