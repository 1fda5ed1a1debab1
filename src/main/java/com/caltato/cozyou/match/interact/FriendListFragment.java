/*
 * Shows the friend-list interaction tab by embedding a SentInteractFragment inside it. The
 * constructor assigns the tab's container id, and onActivityCreated calls onCurrent once the
 * activity exists. onInit then finds views and adds the child fragment through the hosting
 * activity, which must therefore be a UI.
 */
package com.caltato.cozyou.match.interact;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;
import com.caltato.cozyou.match.model.InteractTab;

import java.util.List;

public class FriendListFragment extends BaseContainerFragment {
  private static final String TAG = "b";

  private View placeholderView;
  private SentInteractFragment interactFragment;
  private List<OnlineClient> onlineClients;

  public FriendListFragment() {
    super();
    setContainerId(InteractTab.FRIEND_LIST.fragmentId);
  }

  @Override public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    onCurrent();
  }

  @Override public void onDestroy() {
    super.onDestroy();
  }

  @Override protected void onInit() {
    findViews();
    addInteractFragment();
  }

  private void addInteractFragment() {
    interactFragment = new SentInteractFragment();
    interactFragment.setContainerId(R.id.friend_interact_fragment);
    // Keeps the instance that addFragment returns rather than the one built above.
    interactFragment = (SentInteractFragment) ((UI) getActivity()).addFragment(interactFragment);
  }

  private void findViews() {
  }
}
