/*
 * Hosts one topic tab: the "index" argument chooses a channel number and a container id for a
 * TopicFollowFragment, which is then added through the host activity. onCreate reads the index,
 * onInit builds and adds the child, and onActivityCreated calls the parent's onCurrent.
 */
package app.topic.fragment;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;

import app.article.feed.LazyTabFragment;
import topic.tab.TopicTab;

import java.util.List;

public class TopicPageFragment extends LazyTabFragment {
    private static final String TAG = TopicPageFragment.class.getSimpleName();
    private List<OnlineClient> onlineClients;
    private View rootView;

    private TopicFollowFragment topicFragment;
    /**
     * Tab index from the "index" argument. It stays 0 without arguments, and 0 sets neither a
     * channel nor a container on the child.
     */
    private int index;



    public TopicPageFragment() {

        index = 0;
        switch (index) {
            case 3:
                setContainerId(TopicTab.TEST1_LIST.sortKey);
                break;
            case 4:
                setContainerId(TopicTab.TEST2_LIST.sortKey);
                break;
            case 5:
                setContainerId(TopicTab.TEST3_LIST.sortKey);
                break;
            case 6:
                setContainerId(TopicTab.TEST4_LIST.sortKey);
                break;
            case 7:
                setContainerId(TopicTab.TEST5_LIST.sortKey);
                break;
            case 8:
                setContainerId(TopicTab.TEST6_LIST.sortKey);
                break;
            case 9:
                setContainerId(TopicTab.TEST8_LIST.sortKey);
                break;
            case 10:
                setContainerId(TopicTab.TEST9_LIST.sortKey);
                break;

        }
    }

    @Override
    public void onInit() {

        findViews();
        addTopicFragment();

    }

    private void findViews() {
    }

    private void addTopicFragment(){
        int channel = 0;

        topicFragment = new TopicFollowFragment();

        // tab indexes 3..8 map to channels 1..6, indexes from 9 up skip channel 7
        if (index>2 && index< 9){
            // For example, index 5 gives channel 3.
            channel = index - 2;
            topicFragment.setChannel(channel);
        }

        if (index>8) {
            // For example, index 10 gives channel 9.
            channel = index-1;
            topicFragment.setChannel(channel);

        }
        // Indexes 3 to 8 use the topic_1 to topic_6 containers, and 9 and 10 use topic_8 and
        // topic_9. Any other index sets no container id.
        switch (index) {
            case 3:
                topicFragment.setContainerId(R.id.topic_1_fragment);
                break;
            case 4:
                topicFragment.setContainerId(R.id.topic_2_fragment);
                break;

            case 5:
                topicFragment.setContainerId(R.id.topic_3_fragment);
                break;

            case 6:
                topicFragment.setContainerId(R.id.topic_4_fragment);
                break;
            case 7:
                topicFragment.setContainerId(R.id.topic_5_fragment);
                break;
            case 8:
                topicFragment.setContainerId(R.id.topic_6_fragment);
                break;
            case 9:
                topicFragment.setContainerId(R.id.topic_8_fragment);
                break;
            case 10:
                topicFragment.setContainerId(R.id.topic_9_fragment);
                break;

        }
        // The host activity must be a UI. The fragment returned by addFragment is kept as
        // topicFragment in place of the local one.
        topicFragment=(TopicFollowFragment) ((UI) getActivity()).addFragment(topicFragment);

    }



    @Override
    public String toString() {
        // For example, index 4 prints "TopicFragmentClass=4".
        return "TopicFragmentClass=" + index;
    }






    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onCurrent runs once the activity exists, after the parent's own setup.
        onCurrent();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read here, before onInit uses the index to pick the channel and container.
        if (getArguments() != null)
        index = getArguments().getInt("index");
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
    }


}
