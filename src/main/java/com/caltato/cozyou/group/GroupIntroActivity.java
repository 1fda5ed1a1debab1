/*
 * Shows a group leader's name, avatar and intro text passed in through intent extras, and closes
 * when the root layout or the exit view is tapped. Tapping the avatar opens the user's own moments
 * screen when the uid matches the logged-in user, and otherwise opens that user's zone with the
 * extras forwarded under new keys.
 */
package com.caltato.cozyou.group;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.caltato.cozyou.MyMomentsActivity;
import com.caltato.cozyou.R;
import com.caltato.cozyou.UserZoneActivity;
import com.caltato.cozyou.mall.views.CozAvatarWithRing;

import app.net.LoginSession;

public class GroupIntroActivity extends Activity {
  @BindView(R.id.group_intro)
  public LinearLayout viewRoot;
  
  @BindView(R.id.group_join_image)
  public CozAvatarWithRing avatar;
  
  @BindView(R.id.group_leader_name)
  public TextView nameView;
  
  @BindView(R.id.group_intro_detail)
  public TextView introView;
  
  private void onRootClick(View v) {
    finish();
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.coz_group_intro_layout);
    // Must follow setContentView, since binding fills the @BindView fields from the inflated
    // layout, and the listeners below rely on those fields.
    ButterKnife.bind(this);
    this.viewRoot.setOnClickListener(v -> onRootClick(v));
    Intent intent = getIntent();
    String uname = intent.getStringExtra("uname");
    final String uid = intent.getStringExtra("uid");
    String intro = intent.getStringExtra("intro");
    // A missing avatarId defaults to -1 and a missing avatarRing to 0; both pass unchanged to
    // showAvatar and to the user zone.
    final int avatarId = intent.getIntExtra("avatarId", -1);
    final int avatarRing = intent.getIntExtra("avatarRing", 0);
    final String gender = intent.getStringExtra("gender");
    this.avatar.setOnClickListener(v -> openUserZone(uid, uname, gender, avatarId, avatarRing, v));
    this.nameView.setText(uname);
    this.introView.setText(intro);
    this.avatar.showAvatar(avatarId, gender, avatarRing);
  }
  
  /**
   * Compares against the current session uid. Your own profile goes to MyMomentsActivity without
   * extras; anyone else's goes to UserZoneActivity with id, name, gender, avatar and ring.
   */
  private void openUserZone(String uid, String name, String gender, int avatar, int ring, View v) {
    if (uid.equals(LoginSession.getInstance().getUid())) {
      Intent intent = new Intent(this, MyMomentsActivity.class);
      startActivity(intent);
    } else {
      Intent intent = new Intent(this, UserZoneActivity.class);
      intent.putExtra("USERID", uid);
      intent.putExtra("USERNAME", name);
      intent.putExtra("USERGENDER", gender);
      intent.putExtra("AVATARID", avatar);
      intent.putExtra("AVATARRING", ring);
      startActivity(intent);
    } 
  }
  
  /**
   * Reached through the exit view's click listener set up by the binding class.
   */
  @OnClick({2131362403})
  public void onExit() {
    finish();
  }
}
