/*
 * Serves as the latest-list tab page: it takes its container id from the latest tab and, when
 * initialised, adds a TopicLatestFragment2 into the topic_latest_fragment slot through the hosting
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

public class LatestListFragment extends TopicFragment {
    private static final String TAG = "c";
    private View placeholderView;
    private List<OnlineClient> onlineClients;

    private TopicLatestFragment2 latestFragment;


    public LatestListFragment() {
        // The container id comes from the tab enum entry for the latest list.
        setContainerId(TopicTab.LATEST_LIST.fragmentId);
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
        initLatestFragment();
    }

    private void initLatestFragment() {
        latestFragment = new TopicLatestFragment2();
        latestFragment.setContainerId(R.id.topic_latest_fragment);
        // This cast fails unless the host activity is a UI; the field is reassigned to the
        // instance addFragment returns.
        latestFragment = (TopicLatestFragment2) ((UI) getActivity()).addFragment(latestFragment);
    }

    private void findViews() {
    }

}
