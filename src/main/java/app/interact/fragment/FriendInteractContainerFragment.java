/*
 * Tab page that holds the friend interaction list: on lazy init it creates a
 * FriendInteractFragment and adds it through the hosting UI activity into the
 * friend_interact_fragment container.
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
 * 好友互动列表页
 */
public class FriendInteractContainerFragment extends LazyTabFragment{

    private static final String TAG = FriendInteractContainerFragment.class.getSimpleName();

    // view
    private View containerView;

    private FriendInteractFragment interactFragment;

    private List<OnlineClient> onlineClients;

    public FriendInteractContainerFragment() {
        setContainerId(InteractTab.FRIEND_LIST.containerId);
    }

    @Override
    public void onInit() {
        findViews();
        addInteractFragment();
    }

    private void findViews() {
    }

    private void addInteractFragment() {
        interactFragment = new FriendInteractFragment();
        interactFragment.setContainerId(R.id.friend_interact_fragment);
        // The host activity must be a UI or this cast throws; the field then holds whatever
        // instance addFragment returns.
        interactFragment = (FriendInteractFragment) ((UI) getActivity()).addFragment(interactFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // onCurrent is invoked as soon as the activity is created, rather than waiting for the tab
        // to be selected.
        onCurrent();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
