/*
 * Builds one lazy tab fragment per TopicTab and stores it in the fragments array at the tab's id.
 * It first reuses a matching fragment the FragmentManager already holds and creates a new one only
 * when none matches. Page count, cache count and titles all come from TopicTab, so the pager and
 * the array stay the same size.
 */
package app.topic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import app.article.feed.LazyTabFragment;
import app.ui.pager.BasePagerAdapter;
import topic.tab.TopicTab;

import java.util.List;

public class TopicPagerAdapter extends BasePagerAdapter {
    public TopicPagerAdapter(FragmentManager fm, Context context, ViewPager view) {
        // The size passed up is the number of tabs, so each tabId must lie between 0 and that
        // count minus one to index the fragments array.
        super(fm, TopicTab.values().length, context.getApplicationContext(), view);
        for (TopicTab t:TopicTab.values()){
            try {
                LazyTabFragment fragment=null;
                List<Fragment> addedFragments=fm.getFragments();
                // reuse a tab fragment the manager already holds
                if (addedFragments!=null){
                    for (Fragment f:addedFragments){
                        // A fragment matches when its class equals the tab's fragment class and
                        // its string form lacks "TopicFragmentClass=". It also matches when its
                        // string form equals "TopoicFragmentClass=" followed by the tab id.
                        if (f.getClass() == t.fragmentClass && !f.toString().contains("TopicFragmentClass=")) {
                            fragment =(LazyTabFragment)f;
                            break;
                        }else if (f.toString().contains("TopoicFragmentClass=") && f.toString().equals("TopoicFragmentClass="+String.valueOf(t.tabId))){
                            fragment=(LazyTabFragment)f;
                            break;
                        }
                    }
                }
                if (fragment==null) {
                    // A new fragment gets the tab id under "index" as its argument.
                    Bundle bundle = new Bundle();
                    bundle.putInt("index", t.tabId);
                    fragment = t.fragmentClass.newInstance();
                    fragment.setArguments(bundle);
                }
                fragment.setState(this);
                fragment.setTab(t);
                fragments[t.tabId]=fragment;
            }catch (InstantiationException e){
                e.printStackTrace();
            }catch (IllegalAccessException ill){
                ill.printStackTrace();
            }
        }
    }

    @Override
    public int getCacheCount() {
        return TopicTab.values().length;
    }

    @Override
    public int getCount() {
        return TopicTab.values().length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Positions are looked up as tab ids; an unknown position gives an empty title.
        TopicTab tab= TopicTab.findById(position);
        int resId=tab!=null?tab.titleRes:0;
        return resId != 0 ? context.getText(resId) : "";
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
