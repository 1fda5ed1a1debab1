/*
 * Tab page for the hot channel. The constructor binds it to the container id of
 * TopicChannel.HOT_LIST, and onInit asks the hosting UI activity to add a TopicHotFragment into
 * the topic_hot_fragment container. onActivityCreated calls onCurrent once the activity exists.
 */
package com.caltato.cozyou.topic.fragment;

import android.os.Bundle;

import com.netease.nim.uikit.common.activity.UI;
import com.caltato.cozyou.R;
import com.caltato.cozyou.topic.tab.TopicChannel;

public class HotTabFragment extends TopicBaseFragment {
    private static final String TAG = "b";

    public HotTabFragment() {
        setContainerId(TopicChannel.HOT_LIST.fragmentId);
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
    private TopicHotFragment hotListFragment;

    @Override
    protected void onInit() {
        findViews();
        addHotList();
    }

    private void addHotList(){
        hotListFragment = new TopicHotFragment();
        hotListFragment.setContainerId(R.id.topic_hot_fragment);
        // Keeps the instance that addFragment returns in place of the one built above; the cast
        // needs the host activity to be a UI.
        hotListFragment = (TopicHotFragment)((UI)getActivity()).addFragment(hotListFragment);
    }

    private void findViews(){

    }
}
