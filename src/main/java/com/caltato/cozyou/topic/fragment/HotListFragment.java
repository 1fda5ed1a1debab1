/*
 * Serves as the hot-list tab page: it takes its container id from the hot tab and, when
 * initialised, adds a TopicFollowFragment into the topic_hot_fragment slot through the hosting
 * activity.
 */
package com.caltato.cozyou.topic.fragment;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;
import com.caltato.cozyou.topic.list.TopicTab;

import java.util.List;

public class HotListFragment extends TopicFragment {
    private static final String TAG = "b";
    private View placeholderView;
    private List<OnlineClient> onlineClients;

    private TopicFollowFragment hotFragment;


    public HotListFragment() {
        setContainerId(TopicTab.HOT_LIST.fragmentId);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Called after super, so getActivity() already returns the host activity.
        onCurrent();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onInit() {
        findViews();
        initHotFragment();
    }

    private void initHotFragment() {
        hotFragment = new TopicFollowFragment();
        hotFragment.setContainerId(R.id.topic_hot_fragment);
        // The cast requires the activity to be a UI; keeping the returned reference means later
        // calls use the fragment addFragment actually placed.
        hotFragment = (TopicFollowFragment) ((UI) getActivity()).addFragment(hotFragment);
    }

    private void findViews() {
    }

}
