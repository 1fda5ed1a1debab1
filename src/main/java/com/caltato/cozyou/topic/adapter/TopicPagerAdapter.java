/*
 * Builds one TopicFragment per TopicTab value and stores it in the base adapter's fragments array
 * at the tab's index, with page count and cache count both equal to the number of tabs. The
 * constructor first searches the fragment manager's current fragments for one matching the tab, so
 * an existing fragment is reused; otherwise it creates the tab's class with the tab index under
 * "index". Each fragment gets this adapter and its tab. Titles come from each tab's string
 * resource.
 */
package com.caltato.cozyou.topic.adapter;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;

import com.caltato.cozyou.common.ui.viewpager.FragmentPagerAdapterBase;
import com.caltato.cozyou.topic.fragment.TopicFragment;
import com.caltato.cozyou.topic.list.TopicTab;

import java.util.List;

public class TopicPagerAdapter extends FragmentPagerAdapterBase {
	
	
	@Override
	public int getCacheCount() {
		return TopicTab.values().length;
	}
	

	public TopicPagerAdapter(FragmentManager fm,
			Context context,ViewPager pager) {
		super(fm, TopicTab.values().length, context.getApplicationContext(),pager);
		
		for (TopicTab info : TopicTab.values()) {
			TopicFragment f = null;
			try {
				List<Fragment> fl = fm.getFragments();
				if (fl != null) {
					// reuse a fragment the manager already restored for this tab
					for (Fragment f1 : fl) {
						// A fragment matches when its class is the tab's class and its string form
						// lacks "TopicFragmentClass=", or when its string form is exactly
						// "TopoicFragmentClass=" followed by the tab index.
						if ((f1.getClass() == info.clazz && !f1.toString() 
								.contains("TopicFragmentClass=")) 
								|| 
									(f1.toString()
											.contains("TopoicFragmentClass=") &&  f1.toString().equals("TopoicFragmentClass="+info.tabIndex)))  {
							f = (TopicFragment) f1;
							break;
						}
					}
				}
				if (f == null) {
					Bundle args = new Bundle();
					args.putInt("index", info.tabIndex);
	
					 // If instantiation throws, the catches below only print the trace, and this
					 // tab's slot in fragments is left unset.
					 f = info.clazz.newInstance();
					f.setArguments(args);				
				
				}
				

				f.setState(this);
				f.setTab(info);
				// The tab index serves as the array slot, so it must lie inside the array the base
				// class allocated.
				fragments[info.tabIndex] = f;
				
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public int getCount() {
		return  TopicTab.values().length;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// A position with no tab, or a tab whose resId is 0, gets an empty title.
		int id = 0;
		
		TopicTab tab = TopicTab
				.findByTabIndex(position);
		if (tab != null) {
			id = tab.resId;
		}

		if (id != 0) {
			return context.getText(id);
		}
		return "";
	}
	
	// pages are kept alive, so nothing is destroyed here
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
	}

	
}
