/*
 * Fills GroupPlazaActivity's tabLayout and viewPager from the given root and clears them again on
 * unbind; no click listeners are involved.
 */
package com.caltato.cozyou.group;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.viewpager2.widget.ViewPager2;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.material.tabs.TabLayout;
import com.caltato.cozyou.R;

public class GroupPlazaActivity_ViewBinding implements Unbinder {
  private GroupPlazaActivity target;
  
  @UiThread
  public GroupPlazaActivity_ViewBinding(GroupPlazaActivity activity) {
    // The decor view lets the lookups cover the whole window.
    this(activity, activity.getWindow().getDecorView());
  }
  
  @UiThread
  public GroupPlazaActivity_ViewBinding(GroupPlazaActivity target, View source) {
    this.target = target;
    // Throws if either id is missing or the view has another type.
    target.tabLayout = Utils.findRequiredViewAsType(source, R.id.tab_layout, "field 'tabLayout'", TabLayout.class);
    target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field 'viewPager'", ViewPager2.class);
  }
  
  @Override
  @CallSuper
  public void unbind() {
    GroupPlazaActivity target = this.target;
    // unbind may run only once; a second call finds target null and throws.
    if (target == null)
      throw new IllegalStateException("Bindings already cleared."); 
    this.target = null;
    target.tabLayout = null;
    target.viewPager = null;
  }
}
