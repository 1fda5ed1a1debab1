/*
 * Defines the fixed set of topic tabs, each tying a tab position and a reminder id to a fragment
 * class, a title string resource and a container layout. Two linear lookups over values() map a
 * position or a reminder id back to its constant. Position and reminder id are separate numbers
 * that do not always agree, so use the matching lookup.
 */
package com.caltato.cozyou.topic.list;

import com.caltato.cozyou.R;
import com.caltato.cozyou.topic.fragment.FollowListFragment;
import com.caltato.cozyou.topic.fragment.HotListFragment;
import com.caltato.cozyou.topic.fragment.LatestListFragment;
import com.caltato.cozyou.topic.fragment.TopicFragment;
import com.caltato.cozyou.topic.fragment.TopicSlotFragment;

public enum TopicTab {

    /**
     * Position and reminder id are swapped for the first two tabs: HOT_LIST sits at position 0 but
     * answers reminder 1, and LATEST_LIST does the reverse.
     */
    HOT_LIST(0, 1, HotListFragment.class, R.string.tab_hot, R.layout.topic_hot_container),

    LATEST_LIST(1, 0, LatestListFragment.class, R.string.tab_latest, R.layout.topic_latest_container),

    FOLLOW_LIST(2, 2, FollowListFragment.class, R.string.tab_follow, R.layout.topic_follow_container),

    TEST1_LIST(3, 3, TopicSlotFragment.class, R.string.tab_1, R.layout.topic_1_container),
    TEST2_LIST(4, 4, TopicSlotFragment.class, R.string.tab_2, R.layout.topic_2_container),
    TEST3_LIST(5, 5, TopicSlotFragment.class, R.string.tab_3, R.layout.topic_3_container),
    TEST4_LIST(6, 6, TopicSlotFragment.class, R.string.tab_4, R.layout.topic_4_container),
    TEST5_LIST(7, 7, TopicSlotFragment.class, R.string.tab_5, R.layout.topic_5_container),
    TEST6_LIST(8, 8, TopicSlotFragment.class, R.string.tab_6, R.layout.topic_6_container),
    /**
     * Reminder ids jump from 8 to 10 here, so no constant has reminder id 9 and
     * findByReminderId(9) returns null.
     */
    TEST8_LIST(9, 10, TopicSlotFragment.class, R.string.tab_8, R.layout.topic_8_container),
    TEST9_LIST(10, 11, TopicSlotFragment.class, R.string.tab_9, R.layout.topic_9_container);

    public final int tabIndex;
    public final int reminderId;
    public final Class<? extends TopicFragment> clazz;
    public final int resId;
    public final int fragmentId;
    public final int layoutId;

    /**
     * @param tabIndex   Tab中的位置索引
     * @param reminderId 消息提示id
     * @param clazz      Tab对应的fragment类
     */
    private TopicTab(int tabIndex, int reminderId, Class<? extends TopicFragment> clazz, int resId, int containerId) {
        this.tabIndex = tabIndex;
        this.reminderId = reminderId;
        this.clazz = clazz;
        this.resId = resId;
        // fragmentId is not passed in; it always equals tabIndex.
        this.fragmentId = tabIndex;
        this.layoutId = containerId;
    }

    /**
     * Returns the first constant whose reminderId matches, or null when none does, so callers must
     * handle null.
     */
    public static final TopicTab findByReminderId(int reminderId) {
        for (TopicTab channel : TopicTab.values()) {
            if (channel.reminderId == reminderId) {
                return channel;
            }
        }
        return null;
    }

    public static final TopicTab findByTabIndex(int tabIndex) {
        for (TopicTab channel : TopicTab.values()) {
            if (channel.tabIndex == tabIndex) {
                return channel;
            }
        }
        return null;
    }
}
