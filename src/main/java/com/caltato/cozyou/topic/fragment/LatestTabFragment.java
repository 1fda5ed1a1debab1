/*
 * Tab page for the latest channel. The constructor binds it to the container id of
 * TopicChannel.LATEST_LIST, and onInit asks the hosting UI activity to add a LatestListFragment
 * into the topic_latest_fragment container. onActivityCreated calls onCurrent once the activity
 * exists.
 */
package com.caltato.cozyou.topic.fragment;

import android.os.Bundle;

import com.netease.nim.uikit.common.activity.UI;
import com.caltato.cozyou.R;
import com.caltato.cozyou.topic.tab.TopicChannel;

public class LatestTabFragment extends TopicBaseFragment {
    private static final String TAG = "c";

    public LatestTabFragment() {
        setContainerId(TopicChannel.LATEST_LIST.fragmentId);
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
    private LatestListFragment latestListFragment;

    @Override
    protected void onInit() {
        findViews();
        addLatestList();
    }

    private void addLatestList(){
        latestListFragment = new LatestListFragment();
        latestListFragment.setContainerId(R.id.topic_latest_fragment);
        // Keeps the instance that addFragment returns in place of the one built above; the cast
        // needs the host activity to be a UI.
        latestListFragment = (LatestListFragment)((UI)getActivity()).addFragment(latestListFragment);
    }

    private void findViews(){

    }
}
