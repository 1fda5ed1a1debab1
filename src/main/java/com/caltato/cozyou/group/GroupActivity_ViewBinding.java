/*
 * Binds GroupActivity's annotated fields to views found under a root view, and routes the refresh,
 * more and change buttons to its click methods through ButterKnife's debouncing listeners. unbind
 * undoes both and may run only once.
 */
package com.caltato.cozyou.group;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltato.cozyou.R;

public class GroupActivity_ViewBinding implements Unbinder {

  /**
   * Set to null by unbind, which is how a second unbind call is detected.
   */
  private GroupActivity target;

  /**
   * Each button view is kept so unbind can remove its listener.
   */
  private View mineRefreshButton;
  private View moreGroupButton;
  private View newGroupButton;

  @UiThread
  public GroupActivity_ViewBinding(GroupActivity target) {
    // Uses the window's decor view as the root for all lookups.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public GroupActivity_ViewBinding(final GroupActivity target, View source) {
    this.target = target;

    View view;

    // Each required lookup fails at bind time if the id is absent from the layout or the view has
    // the wrong type.
    target.title = Utils.findRequiredViewAsType(source, R.id.title, "field 'title'", TextView.class);
    target.toolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'toolbar'", Toolbar.class);
    target.backImage = Utils.findRequiredViewAsType(source, R.id.left, "field 'backImage'", ImageView.class);
    target.mineRecyclerView = Utils.findRequiredViewAsType(source, R.id.mine_group_recycle, "field 'mineRecyclerView'", RecyclerView.class);
    target.findRecyclerView = Utils.findRequiredViewAsType(source, R.id.find_group_recycle, "field 'findRecyclerView'", RecyclerView.class);
    target.imageAniProg = Utils.findRequiredViewAsType(source, R.id.group_update_prog, "field 'imageAniProg'", ImageView.class);
    target.aniParent = Utils.findRequiredViewAsType(source, R.id.ani_parent, "field 'aniParent'", LinearLayout.class);
    target.imageAniProg4Find = Utils.findRequiredViewAsType(source, R.id.group_find_prog, "field 'imageAniProg4Find'", ImageView.class);
    target.aniParent4Find = Utils.findRequiredViewAsType(source, R.id.ani_parent_find, "field 'aniParent4Find'", LinearLayout.class);
    view = Utils.findRequiredView(source, R.id.group_fresh_button, "method 'updateMineGroup'");
    mineRefreshButton = view;
    // DebouncingOnClickListener drops a click that arrives right after a previous one, so rapid
    // taps do not start duplicate loads.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.updateMineGroup();
      }
    });
    view = Utils.findRequiredView(source, R.id.group_more_button, "method 'getMoreGroup'");
    moreGroupButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getMoreGroup();
      }
    });
    view = Utils.findRequiredView(source, R.id.group_change_button, "method 'getNewGroupList'");
    newGroupButton = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.getNewGroupList();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    GroupActivity target = this.target;
    // A second call throws because the bindings were already cleared.
    if (target == null) {
      throw new IllegalStateException("Bindings already cleared.");
    }
    this.target = null;

    target.title = null;
    target.toolbar = null;
    target.backImage = null;
    target.mineRecyclerView = null;
    target.findRecyclerView = null;
    target.imageAniProg = null;
    target.aniParent = null;
    target.imageAniProg4Find = null;
    target.aniParent4Find = null;

    // Clearing the listeners drops the references from the views back to the activity.
    mineRefreshButton.setOnClickListener(null);
    mineRefreshButton = null;
    moreGroupButton.setOnClickListener(null);
    moreGroupButton = null;
    newGroupButton.setOnClickListener(null);
    newGroupButton = null;
  }
}
