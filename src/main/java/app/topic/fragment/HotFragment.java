/*
 * Hosts the hot tab with its container id from TopicTab.HOT_LIST.sortKey. On init it adds a
 * TopicHotFragment into the topic_hot_fragment container via the hosting activity.
 * onActivityCreated calls onCurrent after the superclass runs.
 */
package app.topic.fragment;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;

import app.article.feed.LazyTabFragment;
import topic.tab.TopicTab;

import java.util.List;

public class HotFragment extends LazyTabFragment {
    private TopicHotFragment listFragment;
    private static final String TAG = HotFragment.class.getSimpleName();
    private View rootView;
    private List<OnlineClient> onlineClients;

    public HotFragment() {
        super();
        setContainerId(TopicTab.HOT_LIST.sortKey);
    }

    private void findViews() {
    }
    private void addListFragment(){
        listFragment=new TopicHotFragment();
        listFragment.setContainerId(R.id.topic_hot_fragment);
        // Requires the activity to be a UI. The instance returned by addFragment is the one kept.
        listFragment=(TopicHotFragment)((UI) getActivity()).addFragment(listFragment);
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
    public void onInit() {
        findViews();
        addListFragment();
    }
}
