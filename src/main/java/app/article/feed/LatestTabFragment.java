/*
 * Holds the latest feed as a lazily built tab. The constructor takes its container id from the
 * PostTab entry, and onActivityCreated calls onCurrent. LazyTabFragment then swaps in the real
 * layout and calls onInit once, which adds a LatestListFragment into R.id.post_latest_fragment
 * through the host UI activity.
 */
package app.article.feed;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;

import java.util.List;

import app.post.tab.PostTab;

public class LatestTabFragment extends LazyTabFragment {

    private static final String TAG = LatestTabFragment.class.getSimpleName();

    private List<OnlineClient> clients;
    private View rootView;

    /**
     * Public so PostFragment can reach it and call initScrollTop; it stays null until onInit has
     * run.
     */
    public LatestListFragment latestFragment;

    public LatestTabFragment() {
        setContainerId(PostTab.LATEST_LIST.position);
    }

    private void findViews() {
    }

    private void addLatestFragment() {
        latestFragment = new LatestListFragment();
        latestFragment.setContainerId(R.id.post_latest_fragment);
        // The field keeps the instance that addFragment returns, which is the one PostFragment
        // later uses.
        latestFragment = (LatestListFragment) ((UI) getActivity()).addFragment(latestFragment);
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
        addLatestFragment();
    }
}
