/*
 * Enumerates the two tabs of the interaction page, each tying a position to its fragment class,
 * title string and layout; fromPosition maps a pager position back to its tab.
 */
package app.interact.model;

import com.caltato.cozyou.R;

import app.article.feed.LazyTabFragment;
import app.interact.fragment.FriendInteractContainerFragment;
import app.interact.fragment.MyInteractContainerFragment;

/**
 * 互动页的两个Tab：TA喜欢过我发布的（type 2）、我喜欢过TA发布的（type 1）
 */
public enum InteractTab {
    MY_LIST(0, MyInteractContainerFragment.class, R.string.tab_interact_my, R.layout.interact_my_container),
    FRIEND_LIST(1, FriendInteractContainerFragment.class, R.string.tab_interact_friend, R.layout.interact_friend_container);

    public final int index;
    public final Class<? extends LazyTabFragment> fragmentClass;
    public final int titleRes;
    public final int containerId;
    public final int layoutRes;

    InteractTab(int index, Class<? extends LazyTabFragment> fragmentClass, int titleRes, int layoutRes) {
        this.index = index;
        this.fragmentClass = fragmentClass;
        this.titleRes = titleRes;
        // The container id is the tab index itself, 0 or 1.
        this.containerId = index;
        this.layoutRes = layoutRes;
    }

    /**
     * Linear lookup by index; any position other than 0 or 1 gives null, so callers must handle
     * that.
     */
    public static final InteractTab fromPosition(int position) {
        for (InteractTab tab : values()) {
            if (tab.index == position) {
                return tab;
            }
        }
        return null;
    }
}
