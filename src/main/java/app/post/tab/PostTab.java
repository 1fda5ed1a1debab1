/*
 * Describes the fixed set of post tabs, pairing each with a fragment class, title string and
 * container layout. Tabs are found either by index or by a separate type code through linear scans
 * that return null when nothing matches.
 */
package app.post.tab;

import com.caltato.cozyou.R;

import app.article.feed.FollowPageFragment;
import app.article.feed.HotListContainerFragment;
import app.article.feed.LatestTabFragment;
import app.article.feed.LazyTabFragment;
import app.article.feed.VideoListHostFragment;

public enum PostTab {
    /**
     * Index and type differ for the first two tabs: HOT_LIST is index 0 but type 1, LATEST_LIST is
     * index 1 but type 0.
     */
    HOT_LIST(0, 1, HotListContainerFragment.class, R.string.tab_rs, R.layout.post_hot_container),
    LATEST_LIST(1, 0, LatestTabFragment.class, R.string.tab_latest, R.layout.post_latest_container),
    VIDEO_LIST(2, 2, VideoListHostFragment.class, R.string.tab_video, R.layout.post_video_container),
    FOLLOW_LIST(3, 3, FollowPageFragment.class, R.string.tab_follow, R.layout.post_follow_container);
    public final int index;
    public final int type;
    public final int layoutRes;
    public final int position;
    public final int titleRes;
    public final Class<? extends LazyTabFragment> fragmentClass;

    PostTab(int index, int type, Class<? extends LazyTabFragment> fragmentClass, int titleRes, int layoutRes) {
        this.index = index;
        this.type = type;
        this.fragmentClass = fragmentClass;
        this.titleRes = titleRes;
        // position always equals index.
        this.position = index;
        this.layoutRes = layoutRes;
    }

    /**
     * getByType(0) returns LATEST_LIST, not the tab at index 0; an unknown type returns null.
     */
    public static final PostTab getByType(int type) {
        for (PostTab postTab : values()) {
            if (postTab.type == type) {
                return postTab;
            }
        }
        return null;
    }

    /**
     * Returns the tab whose index matches, or null for a value outside 0 to 3.
     */
    public static final PostTab getByIndex(int index) {
        for (PostTab postTab : values()) {
            if (postTab.index == index) {
                return postTab;
            }
        }
        return null;
    }
}
