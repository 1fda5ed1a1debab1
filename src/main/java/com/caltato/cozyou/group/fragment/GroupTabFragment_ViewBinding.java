/*
 * Binds the fragment's four public view fields by looking each id up in the inflated root view.
 * unbind clears those fields and the stored target, and it may be called once only.
 */
package com.caltato.cozyou.group.fragment;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.caltato.cozyou.R;

public class GroupTabFragment_ViewBinding implements Unbinder {
  private GroupTabFragment target;

  @UiThread
  public GroupTabFragment_ViewBinding(GroupTabFragment target, View source) {
    this.target = target;

    // findRequiredViewAsType fails with an exception naming the field if the id is missing from
    // the layout or the view has a different type.
    target.mListView = Utils.findRequiredViewAsType(source, R.id.follow_listview, "field 'mListView'", RecyclerView.class);
    target.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.follow_swipe_refresh, "field 'swipeRefreshLayout'", PullToRefreshLayout.class);
    target.zeroView = Utils.findRequiredViewAsType(source, R.id.zeroView, "field 'zeroView'", LinearLayout.class);
    target.zeroText = Utils.findRequiredViewAsType(source, R.id.zeroText, "field 'zeroText'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupTabFragment target = this.target;
    // A second unbind throws, because the target was cleared by the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mListView = null;
    target.swipeRefreshLayout = null;
    target.zeroView = null;
    target.zeroText = null;
  }
}
