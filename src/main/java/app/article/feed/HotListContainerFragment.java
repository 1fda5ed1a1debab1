/*
 * Hosts the hot-list tab. The constructor registers the tab position from PostTab.HOT_LIST, and
 * when the lazy-tab base calls onInit, a HotListFragment is created and attached through the host
 * activity into R.id.post_hot_fragment. onActivityCreated hands control to onCurrent after the
 * normal setup.
 */
package app.article.feed;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;

import app.post.tab.PostTab;

import java.util.List;

/**
 * 热门列表容器
 */

public class HotListContainerFragment extends LazyTabFragment {

    public HotListFragment hotFragment;


    private View contentView;

    private List<OnlineClient> onlineClients;


    private static final String TAG = HotListContainerFragment.class.getSimpleName();

    public HotListContainerFragment() {
        setContainerId(PostTab.HOT_LIST.position);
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

        addHotFragment();
    }

    private void findViews(){

    }


    private void addHotFragment() {

        hotFragment=new HotListFragment();
        hotFragment.setContainerId(R.id.post_hot_fragment);
        // hotFragment is reassigned to the instance that addFragment returns. The host activity
        // must be a UI, or this cast throws.
        hotFragment = (HotListFragment) ((UI) getActivity()).addFragment(hotFragment);


    }

}
