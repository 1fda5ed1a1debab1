/*
 * Lists the topic tabs, each tied to a fragment class, a title string and a container layout, with
 * two integer keys: tabId, which also serves as sortKey, and tabType. findById and findByType scan
 * the constants in declaration order and return the first match, or null when none matches.
 */
package topic.tab;

import com.caltato.cozyou.R;

import app.article.feed.LazyTabFragment;
import app.topic.fragment.FollowFragment;
import app.topic.fragment.HotFragment;
import app.topic.fragment.LatestFragment;
import app.topic.fragment.TopicPageFragment;

public enum TopicTab {
    /**
     * tabType differs from tabId for some entries: HOT_LIST has id 0 but type 1, and LATEST_LIST
     * has id 1 but type 0. So findByType(0) gives LATEST_LIST while findById(0) gives HOT_LIST.
     */
    HOT_LIST(0, 1,HotFragment.class, R.string.tab_hot, R.layout.topic_hot_container),
    LATEST_LIST(1, 0, LatestFragment.class, R.string.tab_latest, R.layout.topic_latest_container),
    FOLLOW_LIST(2 , 2, FollowFragment.class, R.string.tab_follow, R.layout.topic_follow_container),
    TEST1_LIST(3, 3, TopicPageFragment.class, R.string.tab_1, R.layout.topic_1_container),
    TEST2_LIST(4, 4, TopicPageFragment.class, R.string.tab_2, R.layout.topic_2_container),
    TEST3_LIST(5, 5, TopicPageFragment.class, R.string.tab_3, R.layout.topic_3_container),
    TEST4_LIST(6, 6, TopicPageFragment.class, R.string.tab_4, R.layout.topic_4_container),
    TEST5_LIST(7, 7, TopicPageFragment.class, R.string.tab_5, R.layout.topic_5_container),
    TEST6_LIST(8, 8, TopicPageFragment.class, R.string.tab_6, R.layout.topic_6_container),
    /**
     * The type numbers skip 9, so findByType(9) returns null.
     */
    TEST8_LIST(9, 10, TopicPageFragment.class, R.string.tab_8, R.layout.topic_8_container),
    TEST9_LIST(10, 11, TopicPageFragment.class, R.string.tab_9, R.layout.topic_9_container);

    public final int tabId;
    public final int tabType;
    public final Class<? extends LazyTabFragment> fragmentClass;
    public final int titleRes; // type string title
    public final int sortKey; // 排序key
    public final int layoutRes;

    private TopicTab(final int tabId, final int tabType, final Class<? extends LazyTabFragment> fragmentClass, final int titleRes, final int resId) {
        this.tabId = tabId;
        this.tabType = tabType;
        this.fragmentClass = fragmentClass;
        this.titleRes = titleRes;
        // sortKey always equals tabId.
        this.sortKey = tabId;
        this.layoutRes = resId;
    }

    public static final TopicTab findByType(int tabType) {
        for (final TopicTab mainTab : TopicTab.values()) {
            if (mainTab.tabType == tabType) {
                return mainTab;
            }
        }
        return null;
    }

    public static final TopicTab findById(int tabId) {
        for (final TopicTab mainTab : TopicTab.values()) {
            if (mainTab.tabId == tabId) {
                return mainTab;
            }
        }
        return null;
    }
}
