/*
 * Tab page for the follow channel. The constructor binds it to the container id of
 * TopicChannel.FOLLOW_LIST, and onInit asks the hosting UI activity to add a TopicFollowFragment
 * into the topic_follow_fragment container. onActivityCreated calls onCurrent once the activity
 * exists.
 */
package com.caltato.cozyou.topic.fragment;

import android.os.Bundle;

import com.netease.nim.uikit.common.activity.UI;
import com.caltato.cozyou.R;
import com.caltato.cozyou.topic.tab.TopicChannel;

public class FollowTabFragment extends TopicBaseFragment {
    private static final String TAG = "a";

    public FollowTabFragment() {
        setContainerId(TopicChannel.FOLLOW_LIST.fragmentId);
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
    private TopicFollowFragment followListFragment;

    @Override
    protected void onInit() {
        findViews();
        addFollowList();
    }

    private void addFollowList(){
        followListFragment = new TopicFollowFragment();
        followListFragment.setContainerId(R.id.topic_follow_fragment);
        // Keeps the instance that addFragment returns in place of the one built above; the cast
        // needs the host activity to be a UI.
        followListFragment = (TopicFollowFragment) ((UI)getActivity()).addFragment(followListFragment);
    }

    private void findViews(){

    }
}
