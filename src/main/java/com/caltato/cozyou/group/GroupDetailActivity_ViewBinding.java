/*
 * Connects a GroupDetailActivity to its layout. The constructor finds each required view in the
 * given root, stores it in the activity's fields, and attaches debounced click listeners that call
 * go2MemberList and go2IntroDetail. The two clickable views are kept in this binder so unbind can
 * detach their listeners later. Construction must come after the activity's content view is set,
 * and unbind may run only once.
 */
package com.caltato.cozyou.group;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.netease.nim.uikit.common.ui.ptr2.PullToRefreshLayout;
import com.caltato.cozyou.R;

public class GroupDetailActivity_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, which uses null here to detect a repeated call.
   */
  private GroupDetailActivity target;
  
  /**
   * Kept only so unbind can remove the listener attached to the member button.
   */
  private View memberButtonView;
  
  private View introDetailView;
  
  @UiThread
  public GroupDetailActivity_ViewBinding(GroupDetailActivity activity) {
    // Uses the window's decor view as the search root, so each id is looked up across the whole
    // activity window.
    this(activity, activity.getWindow().getDecorView());
  }
  
  @UiThread
  public GroupDetailActivity_ViewBinding(final GroupDetailActivity activity, View source) {
    this.target = activity;
    // Each lookup throws if the id is missing from source or the view has another type, and the
    // quoted text names the field in that error.
    activity.groupImage = Utils.findRequiredViewAsType(source, R.id.group_find_image, "field 'groupImage'", ImageView.class);
    activity.groupName = Utils.findRequiredViewAsType(source, R.id.group_find_name, "field 'groupName'", TextView.class);
    activity.groupMemberNum = Utils.findRequiredViewAsType(source, R.id.group_find_num, "field 'groupMemberNum'", TextView.class);
    activity.groupIntro = Utils.findRequiredViewAsType(source, R.id.group_intro, "field 'groupIntro'", TextView.class);
    activity.joinButton = Utils.findRequiredViewAsType(source, R.id.group_join, "field 'joinButton'", Button.class);
    // Fetched as a plain View because the same view serves both the memberButton field and the
    // click handler; it is cast afterwards for the field.
    View view = Utils.findRequiredView(source, R.id.group_to_member, "field 'memberButton' and method 'go2MemberList'");
    activity.memberButton = Utils.castView(view, R.id.group_to_member, "field 'memberButton'", Button.class);
    this.memberButtonView = view;
    // The debouncing listener drops a repeat click that arrives before it re-enables, so a fast
    // double tap calls go2MemberList once.
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            activity.go2MemberList();
          }
        });
    activity.mListView = Utils.findRequiredViewAsType(source, R.id.follow_listview, "field 'mListView'", RecyclerView.class);
    activity.swipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.follow_swipe_refresh, "field 'swipeRefreshLayout'", PullToRefreshLayout.class);
    activity.zeroView = Utils.findRequiredViewAsType(source, R.id.zeroView, "field 'zeroView'", LinearLayout.class);
    activity.postAdd = Utils.findRequiredViewAsType(source, R.id.group_post_add, "field 'postAdd'", ImageView.class);
    activity.postClose = Utils.findRequiredViewAsType(source, R.id.group_post_close, "field 'postClose'", ImageView.class);
    activity.postText = Utils.findRequiredViewAsType(source, R.id.group_post_text, "field 'postText'", ImageView.class);
    activity.postMusic = Utils.findRequiredViewAsType(source, R.id.group_post_music, "field 'postMusic'", ImageView.class);
    activity.postVideo = Utils.findRequiredViewAsType(source, R.id.group_post_video, "field 'postVideo'", ImageView.class);
    // This view has no field in the activity and is bound only for its click handler.
    view = Utils.findRequiredView(source, R.id.group_to_detail, "method 'go2IntroDetail'");
    this.introDetailView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            activity.go2IntroDetail();
          }
        });
  }
  
  @Override
  @CallSuper
  public void unbind() {
    GroupDetailActivity activity = this.target;
    if (activity == null)
      throw new IllegalStateException("Bindings already cleared."); 
    // Cleared before the fields so any later unbind fails fast instead of nulling twice.
    this.target = null;
    activity.groupImage = null;
    activity.groupName = null;
    activity.groupMemberNum = null;
    activity.groupIntro = null;
    activity.joinButton = null;
    activity.memberButton = null;
    activity.mListView = null;
    activity.swipeRefreshLayout = null;
    activity.zeroView = null;
    activity.postAdd = null;
    activity.postClose = null;
    activity.postText = null;
    activity.postMusic = null;
    activity.postVideo = null;
    // Listeners are removed as well as references, because the anonymous listeners capture the
    // activity and would otherwise keep it reachable from the views.
    this.memberButtonView.setOnClickListener(null);
    this.memberButtonView = null;
    this.introDetailView.setOnClickListener(null);
    this.introDetailView = null;
  }
}
