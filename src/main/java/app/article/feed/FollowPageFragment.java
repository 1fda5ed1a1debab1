/*
 * Hosts the follow feed tab: the constructor binds it to the follow tab's container, and onInit
 * places a FollowListFragment into the post_follow_fragment layout through the host activity.
 */
package app.article.feed;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;

import app.post.tab.PostTab;

import java.util.List;

public class FollowPageFragment extends LazyTabFragment {

    private static final String TAG = FollowPageFragment.class.getSimpleName();
    public FollowListFragment listFragment;
    private List<OnlineClient> onlineClients;
    private View placeholderView;
    public FollowPageFragment() {
        setContainerId(PostTab.FOLLOW_LIST.position);
    }


    private void findViews() {
    }

    private void addListFragment() {
        listFragment = new FollowListFragment();
        listFragment.setContainerId(R.id.post_follow_fragment);
        // The host activity must be a UI. The instance that addFragment returns replaces the new
        // one, so listFragment holds whatever fragment the activity keeps.
        listFragment = (FollowListFragment) ((UI) getActivity()).addFragment(listFragment);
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
