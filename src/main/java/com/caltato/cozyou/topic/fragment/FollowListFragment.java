/*
 * Serves as the follow-list tab page: it takes its container id from the follow tab and, when
 * initialised, adds a TopicCollectListFragment into the topic_follow_fragment slot through the
 * hosting activity.
 */
package com.caltato.cozyou.topic.fragment;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;
import com.caltato.cozyou.topic.list.TopicTab;

import java.util.List;

public class FollowListFragment extends TopicFragment {
    private static final String TAG = "a";
    private View placeholderView;
    private List<OnlineClient> onlineClients;

    private TopicCollectListFragment followFragment;


    public FollowListFragment() {
        // The tab enum's fragmentId decides where this page is placed.
        setContainerId(TopicTab.FOLLOW_LIST.fragmentId);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        onCurrent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onInit() {
        findViews();
        initFollowFragment();
    }

    private void initFollowFragment() {
        followFragment = new TopicCollectListFragment();
        followFragment.setContainerId(R.id.topic_follow_fragment);
        // The hosting activity must be a UI or this cast throws; the field then holds whatever
        // instance addFragment returns, not necessarily the one built above.
        followFragment = (TopicCollectListFragment) ((UI) getActivity()).addFragment(followFragment);
    }

    private void findViews() {
    }

}
