/*
 * Tab page that holds the current user's interaction list: on lazy init it creates a
 * MatchInteractFragment and adds it through the hosting UI activity into the my_interact_fragment
 * container.
 */
package app.interact.fragment;

import android.os.Bundle;
import android.view.View;

import com.netease.nim.uikit.common.activity.UI;
import com.netease.nimlib.sdk.auth.OnlineClient;
import com.caltato.cozyou.R;

import app.article.feed.LazyTabFragment;
import app.interact.model.InteractTab;

import java.util.List;

/**
 * 我的互动列表页
 */
public class MyInteractContainerFragment extends LazyTabFragment{

    private static final String TAG = MyInteractContainerFragment.class.getSimpleName();

    // view
    private View containerView;

    private MatchInteractFragment myInteractFragment;

    private List<OnlineClient> onlineClients;

    public MyInteractContainerFragment() {
        setContainerId(InteractTab.MY_LIST.containerId);
    }

    @Override
    public void onInit() {
        findViews();
        addInteractFragment();
    }

    private void findViews() {
    }

    private void addInteractFragment() {
        myInteractFragment = new MatchInteractFragment();
        myInteractFragment.setContainerId(R.id.my_interact_fragment);
        // The cast requires the host activity to be a UI; the field keeps the instance that
        // addFragment returns, not necessarily the one created above.
        myInteractFragment = (MatchInteractFragment) ((UI) getActivity()).addFragment(myInteractFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCurrent runs as soon as the activity is created, without waiting for this tab to be
        // selected in the pager.
        onCurrent();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
