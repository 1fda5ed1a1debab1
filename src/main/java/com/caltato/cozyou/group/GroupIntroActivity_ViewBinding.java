/*
 * Binds GroupIntroActivity's four view fields from the given root and routes clicks on the exit
 * view to onExit through a debounced listener. unbind clears those fields and the listener, and
 * may be called only once.
 */
package com.caltato.cozyou.group;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.caltato.cozyou.R;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

public class GroupIntroActivity_ViewBinding implements Unbinder {
  private GroupIntroActivity target;
  
  private View exitView;
  
  @UiThread
  public GroupIntroActivity_ViewBinding(GroupIntroActivity activity) {
    // Searches the whole window by starting from its decor view.
    this(activity, activity.getWindow().getDecorView());
  }
  
  @UiThread
  public GroupIntroActivity_ViewBinding(final GroupIntroActivity target, View source) {
    this.target = target;
    target.viewRoot = Utils.findRequiredViewAsType(source, R.id.group_intro, "field 'viewRoot'", LinearLayout.class);
    target.avatar = Utils.findRequiredViewAsType(source, R.id.group_join_image, "field 'avatar'", CozAvatarWithRing.class);
    target.nameView = Utils.findRequiredViewAsType(source, R.id.group_leader_name, "field 'nameView'", TextView.class);
    target.introView = Utils.findRequiredViewAsType(source, R.id.group_intro_detail, "field 'introView'", TextView.class);
    // Bound only for its click handler, not stored in the activity.
    View view = Utils.findRequiredView(source, R.id.group_intro_exit, "method 'onExit'");
    this.exitView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
          @Override
          public void doClick(View v) {
            target.onExit();
          }
        });
  }
  
  @Override
  @CallSuper
  public void unbind() {
    GroupIntroActivity target = this.target;
    // A null target means unbind already ran, so a second call throws rather than silently
    // repeating.
    if (target == null)
      throw new IllegalStateException("Bindings already cleared."); 
    this.target = null;
    target.viewRoot = null;
    target.avatar = null;
    target.nameView = null;
    target.introView = null;
    // Removing the listener drops its captured reference to the activity.
    this.exitView.setOnClickListener(null);
    this.exitView = null;
  }
}
