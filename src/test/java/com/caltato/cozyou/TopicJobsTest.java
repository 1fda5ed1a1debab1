/*
 * Robolectric tests that drive the topic features through the app's own screens, against the stub
 * server that AppTest starts. Each test signs up a fresh user and creates a topic straight through
 * the server API. It then opens the topic square from the Play tab and follows the Activities the
 * app starts, using openSquare, list and openFirstRow. The tests cover tab listings, the detail
 * screen's posts and back result, following and unfollowing, and the publish entry points. Two
 * pieces of shared static state, AdConfig.isRead and the cozyou.server property, are restored in
 * finally blocks so later tests start from the defaults.
 */
package com.caltato.cozyou;

import static com.caltato.cozyou.MatchJobsTest.call;
import static com.caltato.cozyou.MatchJobsTest.publish;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.caltato.cozyou.testing.AppTest;
import com.caltato.cozyou.topic.activity.TopicActivity;
import com.caltato.cozyou.topic.activity.TopicDetailActivity;
import com.caltato.cozyou.topic.activity.TopicPostPublishActivity;
import com.caltato.cozyou.topic.activity.TopicPublishActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import app.common.AdConfig;
import app.net.ArticleFeed;
import app.net.TopicList;

/** Topics (JOBS 7.1–7.4) from the Play tab, against the server. */
public class TopicJobsTest extends AppTest {

    /** Creates a topic as the signed-in user (test set-up; the create screen belongs to the publishing jobs). */
    static String createTopic(String title) throws Exception {
        // A channel-0 topic with imgnum 0 and an empty imglist; the introduction is built from the
        // title, so every topic created here gets its own text.
        JSONObject data = new JSONObject().put("channel", 0).put("title", title).put("introduction", "介绍" + title)
                .put("imgnum", 0).put("imglist", new JSONArray());
        // The topic exists on the server before any screen opens, so the square's first load can
        // already list it; the returned id is the response's "topicId" string.
        return call("topic/publish", null, new JSONObject().put("data", data)).getString("topicId");
    }

    /** Play tab → topic square. */
    static TopicActivity openSquare(MainActivity main) {
        click(main, R.id.main_tab_play);
        click(main, R.id.topic_layout);
        TopicActivity square = follow(TopicActivity.class);
        // Advancing the looper's clock runs the delayed posts without a real sleep, so the tab
        // containers exist when list() looks for them.
        idleFor(20);   // the pager is set up shortly after the views
        return square;
    }

    /** The topic list shown in one tab's container. */
    static ListView list(Activity activity, int containerId) {
        // A one-element array lets the lambda store the ListView it finds, because a lambda can
        // only capture effectively final locals.
        final ListView[] list = new ListView[1];
        // Both the container and its follow_listview are checked, because a tab's fragment views
        // are inflated only after the pager has set up that page.
        waitUntil(() -> activity.findViewById(containerId) != null
                && (list[0] = activity.findViewById(containerId).findViewById(R.id.follow_listview)) != null);
        return list[0];
    }

    /**
     * True when any adapter item is a TopicList.Topic with this id. Items of other types are
     * skipped, and a list with no adapter yet gives false, so the method can be polled inside
     * waitUntil before the data arrives.
     */
    static boolean lists(ListView list, String topicId) {
        if (list.getAdapter() == null) {
            return false;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof TopicList.Topic && topicId.equals(((TopicList.Topic) item).topicId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Clicks position 0 once at least one row is loaded. Because the test's topic was just
     * created, the latest tab's first row is expected to be it, which the first test checks.
     */
    static TopicDetailActivity openFirstRow(TopicActivity square, int containerId) {
        ListView latest = list(square, containerId);
        waitUntil(() -> latest.getAdapter() != null && latest.getAdapter().getCount() > 0);
        latest.performItemClick(null, 0, 0);
        return follow(TopicDetailActivity.class);
    }

    @Test
    public void topicSquareTabsListTopics_rowOpensDetail() throws Exception {
        MainActivity main = signUp();
        String topicId = createTopic("话题" + newPhone());
        TopicActivity square = openSquare(main);

        ListView hot = list(square, R.id.topic_hot_fragment);
        waitUntil(() -> lists(hot, topicId));
        ListView latest = list(square, R.id.topic_latest_fragment);
        waitUntil(() -> lists(latest, topicId));
        View followEmpty = square.findViewById(R.id.topic_follow_fragment).findViewById(R.id.zeroView);
        // A freshly signed-up user follows nothing, so the follow tab must show its empty view
        // rather than a list.
        waitUntil(() -> followEmpty.getVisibility() == View.VISIBLE);

        // a channel tab asks for its own channel: 情感 (channel 8) does not list this channel-0 topic
        ((ViewPager) square.findViewById(R.id.topic_tab_pager)).setCurrentItem(9);
        ListView channel = list(square, R.id.topic_8_fragment);
        View channelError = square.findViewById(R.id.topic_8_fragment).findViewById(R.id.errorView);
        waitUntil(() -> channelError.getVisibility() == View.VISIBLE);
        // The test waits for the channel tab's errorView rather than a loaded list, then checks
        // that the channel-0 topic is absent.
        assertFalse(lists(channel, topicId));

        TopicDetailActivity detail = openFirstRow(square, R.id.topic_latest_fragment);
        // The clicked row's Topic and its row index 0 travel to the detail screen as intent
        // extras.
        TopicList.Topic topic = (TopicList.Topic) detail.getIntent().getSerializableExtra("topic");
        assertEquals(topicId, topic.topicId);
        assertEquals(0, detail.getIntent().getIntExtra("position", -1));
    }

    @Test
    public void topicDetailListsPostsAndReturnsTopic_alsoFromArticleTopicLink() throws Exception {
        MainActivity main = signUp();
        String title = "话题" + newPhone();
        String topicId = createTopic(title);
        String post = publish("话题里的帖子", topicId);
        AdConfig.isRead = 1;   // the server's ad switch, on: the banner goes through the ad stand-in
        try {
            TopicDetailActivity detail = openFirstRow(openSquare(main), R.id.topic_latest_fragment);
            ListView posts = detail.findViewById(R.id.follow_listview);
            // Position 0 of the posts list is not a post, so the wait needs more than one item and
            // the new post is read from index 1.
            waitUntil(() -> posts.getAdapter() != null && posts.getAdapter().getCount() > 1);
            ArticleFeed.Article first = (ArticleFeed.Article) posts.getAdapter().getItem(1);
            assertEquals(post, first.articleId);
            assertEquals(title, ((TextView) detail.findViewById(R.id.topic_title)).getText().toString());
            // Even with the ad switch on, the express banner container is expected to stay empty.
            assertEquals(0, ((android.view.ViewGroup) detail.findViewById(R.id.express_container)).getChildCount());

            // back returns the topic and its row position
            click(detail, R.id.left);
            Intent back = shadowOf(detail).getResultIntent();
            assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
            assertEquals(topicId, ((TopicList.Topic) back.getSerializableExtra("topic")).topicId);
            assertEquals(0, back.getIntExtra("position", -1));

            // a post → its detail → the topic link opens the topic by id (position -2)
            posts.performItemClick(null, 1, 0);
            ArticleDetailActivity article = follow(ArticleDetailActivity.class);
            click(article, R.id.topic_info);
            TopicDetailActivity byId = follow(TopicDetailActivity.class);
            // The link passes the id as an int extra, so the string id from the server is parsed
            // before comparing.
            assertEquals(Integer.parseInt(topicId), byId.getIntent().getIntExtra("topicId", 0));
            waitUntil(() -> title.contentEquals(((TextView) byId.findViewById(R.id.topic_title)).getText()));

            // the same link while the network is down: the error is shown and the screen closes
            click(article, R.id.topic_info);
            // The intent is captured while the server is still reachable; only the detail screen
            // built afterwards sees the network down. The screen's load then fails, so it finishes
            // and shows the request-exception toast.
            Intent offline = waitForStartedActivity();
            networkDown();
            try {
                assertTrue(Robolectric.buildActivity(TopicDetailActivity.class, offline).setup().get().isFinishing());
                GroupJobsTest.waitToast(article.getString(R.string.request_exception));
            } finally {
                // Restoring the address in finally keeps later steps and the next tests pointed at
                // the live server even if an assertion fails.
                server();
            }
        } finally {
            // Reset even on failure, because this static switch would otherwise carry into every
            // later test in the JVM.
            AdConfig.isRead = 0;
        }
    }

    @Test
    public void followAndUnfollowTopic_followTabListsItOrNot() throws Exception {
        MainActivity main = signUp();
        String topicId = createTopic("话题" + newPhone());
        TopicDetailActivity detail = openFirstRow(openSquare(main), R.id.topic_latest_fragment);
        click(detail, R.id.follow_view);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.cancel_follow_view).getVisibility());
        // A new square is opened so that the follow tab reloads from the server after the follow.
        ListView followed = list(openSquare(main), R.id.topic_follow_fragment);
        waitUntil(() -> lists(followed, topicId));

        click(detail, R.id.cancel_follow_view);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.follow_view).getVisibility());
        // After the unfollow, another new square is opened, so the follow tab's empty view
        // reflects the server's current state.
        TopicActivity again = openSquare(main);
        View none = again.findViewById(R.id.topic_follow_fragment).findViewById(R.id.zeroView);
        waitUntil(() -> none.getVisibility() == View.VISIBLE);
        assertFalse(lists(list(again, R.id.topic_follow_fragment), topicId));
    }

    @Test
    public void postAndCreateTopicEntriesOpenPublishScreens() throws Exception {
        MainActivity main = signUp();
        String topicId = createTopic("话题" + newPhone());
        TopicActivity square = openSquare(main);
        TopicDetailActivity detail = openFirstRow(square, R.id.topic_latest_fragment);
        click(detail, R.id.topic_post_add);
        Intent post = waitForStartedActivity();
        assertEquals(TopicPostPublishActivity.class.getName(), post.getComponent().getClassName());
        assertEquals(topicId, ((TopicList.Topic) post.getSerializableExtra("topic")).topicId);

        click(square, R.id.topic_add);
        // Tapping topic_add first shows a dialog; only its positive button starts
        // TopicPublishActivity.
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(TopicPublishActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }
}
