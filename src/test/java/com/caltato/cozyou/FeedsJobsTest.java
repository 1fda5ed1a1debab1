/*
 * Drives the app under Robolectric through sign-up, the home tabs, the moment feeds and the
 * article detail screen, and prepares the server side by calling its HTTP endpoints directly. The
 * static helpers do that set-up. raw posts a form or JSON body to the server's /v1/ path and fails
 * the test on a bad status. seedAuthor registers a second user, and publish creates moments as
 * whichever token it is given. Each test first seeds data, then calls signUp so the LoginSession
 * singleton holds the tested user's token, then acts on views. It checks results through started
 * intents, toasts, dialogs, the SQLite marks table and server replies read back with info and
 * comments. Shared static state that tests touch includes LoginSession, ArticleStateManager,
 * AdConfig.feedNum and ShareAction.lastShared.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.caltato.cozyou.music.ui.MusicCollectsActivity;
import com.caltato.cozyou.music.ui.MusicPostActivity;
import com.caltato.cozyou.read.activity.ReadActivity;
import com.caltato.cozyou.testing.AppTest;
import com.caltato.cozyou.topic.activity.TopicActivity;
import com.caltato.cozyou.video.ui.VideoCollectActivity;
import com.stone.card.library.CardSlidePanel;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.articlestate.ArticleStateManager;
import app.moments.adapter.MomentsAdapter;
import app.net.ArticleFeed;
import app.net.LoginSession;
import app.user.db.ArticleDbHelper;
import cn.bingoogolapple.photopicker.activity.BGAPhotoPickerActivity;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/** Home tabs and moment feeds (JOBS 2.1–2.8), article detail and its actions (3.1–3.9), from the app's start. */
public class FeedsJobsTest extends AppTest {

    /** Another user, made through the server's own sign-up endpoints (test set-up, not the app under test). */
    static class Author {
        /**
         * Filled by seedAuthor. token goes into the Authorization header of raw calls, uid is used
         * as followeeid and checked as the USERID extra, accid is checked as targetAccid, and name
         * is the display name tests search for.
         */
        String token, uid, accid, name;
    }

    /** A raw call to the replacement server: form or JSON body, as the user holding the token (null = none). */
    static JSONObject raw(String path, String token, Map<String, String> form, JSONObject json) throws Exception {
        // A JSON body wins when both json and form are given. With neither, an empty form body is
        // still posted, so every call is a POST.
        RequestBody body;
        if (json != null) {
            body = RequestBody.create(MediaType.get("application/json"), json.toString());
        } else {
            okhttp3.FormBody.Builder b = new okhttp3.FormBody.Builder();
            if (form != null) form.forEach(b::add);
            body = b.build();
        }
        // The URL is the server's base from server() plus "/v1/" plus the path, e.g.
        // "login/sendcode" becomes <base>/v1/login/sendcode.
        Request.Builder req = new Request.Builder().url(server().url() + "/v1/" + path).post(body);
        // A null token sends no header; sendcode and register use this because no account exists
        // yet.
        if (token != null) req.header("Authorization", "Bearer " + token);
        // try-with-resources closes the response after its body has been read, which can happen
        // only once.
        try (Response r = new OkHttpClient().newCall(req.build()).execute()) {
            JSONObject reply = new JSONObject(r.body().string());
            // The reply's own status_code decides success, not the HTTP status: a reply carrying
            // 302 fails the test here, with the path and the whole reply in the message.
            assertTrue(path + ": " + reply, reply.getInt("status_code") < 300);
            // Returns null when "data" is absent or not an object, so callers that chain getString
            // on it would throw rather than fail an assertion.
            return reply.optJSONObject("data");
        }
    }

    /**
     * Reads arguments as key, value pairs: form("a", "1", "b", "2") gives {a=1, b=2}. A repeated
     * key keeps its last value, and an odd count throws on the missing value.
     */
    static Map<String, String> form(String... kv) {
        Map<String, String> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put(kv[i], kv[i + 1]);
        return m;
    }

    /**
     * Registers through the same endpoints a phone user would, as another account than the one
     * signUp creates.
     */
    static Author seedAuthor() throws Exception {
        String phone = newPhone();
        // Must run before register, because lastSmsCode reads the code the server recorded for
        // this phone when sending it.
        raw("login/sendcode", null, form("phone", phone), null);
        JSONObject acc = raw("login/register", null,
                form("phone", phone, "password", PASSWORD, "vericode", server().lastSmsCode(phone)), null);
        Author a = new Author();
        a.token = acc.getString("token");
        a.uid = acc.getString("uid");
        a.accid = acc.getString("accid");
        // substring(7) keeps everything from the eighth character; for an 11-character phone that
        // is the last four, giving "作者" plus four digits.
        a.name = "作者" + phone.substring(7);
        // Sets the profile with the author's own token; the name set here is what cards, rows and
        // reply prefixes are later matched against.
        raw("user/settag", a.token, form("name", a.name, "sex", "M", "year", "1995", "constellation", "3"), null);
        return a;
    }

    /** Publishes a moment as the token's user (imgObj = an uploaded picture's objname, or null). */
    static String publish(String token, String content, String imgObj) throws Exception {
        // With no picture the moment still carries a one-element imglist holding "" and imgnum 0;
        // with a picture, imglist holds the objname and imgnum is 1.
        JSONObject data = new JSONObject().put("channel", 0).put("summary", "").put("content", content)
                .put("imgnum", imgObj == null ? 0 : 1).put("tagnum", 0)
                .put("imglist", new JSONArray().put(imgObj == null ? "" : imgObj)).put("taglist", new JSONArray());
        // The moment is nested under an outer "data" key, and the new id is read from the reply's
        // data object.
        return raw("articles/publish", token, null, new JSONObject().put("data", data)).getString("articleid");
    }

    static JSONObject info(String id) throws Exception {
        // Reads as the signed-in tested user, so it is only usable after signUp; tests use it to
        // read server counts such as upnum and collectnum.
        return raw("articles/info", LoginSession.getInstance().getToken(), form("id", id), null);
    }

    static JSONObject comments(String id) throws Exception {
        // Asks for the first page: lastid 0 and size 10. Tests read its "array" and "length".
        return raw("comments/list", LoginSession.getInstance().getToken(),
                form("articleid", id, "size", "10", "lastid", "0"), null);
    }

    /** The article (or feed item) at a list position, once the list shows it. */
    static Object item(ListView list, int position) {
        // Waiting for getCount() > position keeps getItem in range; positions are those of the
        // list's adapter, so header and footer rows count too.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return list.getAdapter().getItem(position);
    }

    /** A view of the Moments tab, once the tab's list fragments have been added. */
    static <T extends View> T shownIn(Activity activity, int id) {
        // waitUntil polls until the tab's fragment has put the view into the activity's hierarchy,
        // then the view is looked up again to return it.
        waitUntil(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    static String text(Activity activity, int id) {
        // Throws if the id is missing or the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** The row view the list's own adapter draws for a position (its listeners included). */
    static View row(ListView list, int position) {
        ListAdapter adapter = list.getAdapter();
        // A new row is built on each call, because convertView is null. It is not attached to the
        // list, but its listeners act on the adapter's data, which is what the row actions rely
        // on.
        return adapter.getView(position, null, list);
    }

    @Test
    public void selection_tapOpensDetail_likeAnsweredWithAccidStartsMatch() throws Exception {
        // The card's text embeds the author's name so the tests can find it among any other cards.
        Author a = seedAuthor();
        String card = "卡片" + a.name;
        String cardId = publish(a.token, card, null);
        MainActivity main = signUp();
        // Published after signUp, since the token comes from the session signUp fills.
        String mine = publish(LoginSession.getInstance().getToken(), "我的瞬间", null);
        raw("match/like", a.token, form("articleid", mine, "type", "1"), null);   // the author liked mine first

        // 2.1: the card shows; a tap opens the detail with the article and its position
        waitUntil(() -> findByText(main.getWindow().getDecorView(), card) != null);
        // A down and an up at the same point, 50 ms apart, make a tap rather than a swipe.
        CardSlidePanel panel = main.findViewById(R.id.image_slide_panel);
        allowClick();
        long t = SystemClock.uptimeMillis();
        panel.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        panel.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        // The detail intent must carry the tapped card's article as a Serializable extra and
        // position 0, the first card.
        Intent detail = waitForStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(cardId, ((ArticleFeed.Article) detail.getSerializableExtra("article")).articleId);
        assertEquals(0, detail.getIntExtra("position", -1));

        // swipe right (like button): match/like answers 200 with the author's accid → implicit startMatch
        click(main, R.id.like);
        Intent match = waitForStartedActivity();
        assertEquals("cozyou.intent.action.startMatch", match.getAction());
        assertEquals(a.accid, match.getStringExtra("targetAccid"));
        // The action is implicit, so resolving it through the package manager checks that the
        // manifest routes it to MatchActivity.
        assertEquals(MatchActivity.class.getName(),
                app().getPackageManager().resolveActivity(match, 0).activityInfo.name);
    }

    @Test
    public void momentsTabs_listHotLatestFollow_rowActionsKeepMarks_adStandInLoadsNone() throws Exception {
        // The hot article gets a like, a collect, four comments and four shares so it ranks first
        // in Hot; the latest one is published afterwards so it is newest.
        Author a = seedAuthor();
        String hotId = publish(a.token, "热门" + a.name, null);
        raw("articles/up", a.token, form("targetid", hotId, "type", "1", "class", "1"), null);
        raw("articles/collect", a.token, form("articleid", hotId), null);
        for (int i = 0; i < 4; i++) {
            raw("comments/publish", a.token, form("articleid", hotId, "content", "顶" + i, "baseCommentId", "0",
                    "baseUserName", "default"), null);
            raw("articles/shareArticle", a.token, form("targetid", hotId, "type", "1"), null);
        }
        String latestId = publish(a.token, "最新" + a.name, null);
        MainActivity main = signUp();
        String uid = LoginSession.getInstance().getUid();
        // Waits for the saved like and collect marks to load before the tab is shown, so rows draw
        // their marks from loaded state.
        waitUntil(() -> ArticleStateManager.getInstance().loaded);
        app.common.AdConfig.feedNum = 2;   // the ad switch on: feed ads go to the ad stand-in, which loads none
        // feedNum is static, so finally puts it back to 0 even if the click throws, and later
        // tests do not see ads switched on.
        try {
            click(main, R.id.main_tab_post);
        } finally {
            app.common.AdConfig.feedNum = 0;
        }

        // 2.2 Hot (rsArticle, by likes/comments/collects/shares) and 2.3 Latest (newest first)
        ListView hot = shownIn(main, R.id.hot_listview);
        assertEquals(hotId, ((MomentsAdapter.FeedItem) item(hot, 0)).article.articleId);
        ListView latest = shownIn(main, R.id.latest_listview);
        assertEquals(latestId, ((MomentsAdapter.FeedItem) item(latest, 0)).article.articleId);
        // The adapter count includes footer rows, which hold no FeedItem, so they are excluded
        // from the ad check.
        for (int i = 0; i < latest.getAdapter().getCount() - latest.getFooterViewsCount(); i++) {
            assertFalse(((MomentsAdapter.FeedItem) latest.getAdapter().getItem(i)).isAd);
        }

        // 2.5 Follow: nobody followed yet → 302 → the empty view; after following, a tap on it reloads the list
        ListView follow = shownIn(main, R.id.follow_listview);
        // The empty view is not the list's own; it is looked up in the list's grandparent.
        View zero = ((View) follow.getParent().getParent()).findViewById(R.id.zeroView);
        assertEquals(View.VISIBLE, zero.getVisibility());
        raw("user/follow/addfollow", LoginSession.getInstance().getToken(), form("followeeid", a.uid), null);
        // After following the author, a tap on the empty view triggers a reload that now finds the
        // author's moments.
        zero.performClick();
        // Follow rows are plain ArticleFeed.Article items, unlike Hot and Latest, which hold
        // FeedItem wrappers.
        assertEquals(latestId, ((ArticleFeed.Article) item(follow, 0)).articleId);

        // row actions: like and collect (server counts, marks in the SQLite table), author → UserZoneActivity
        View r = row(latest, 0);
        r.findViewById(R.id.like_view).performClick();
        r.findViewById(R.id.collect_view).performClick();
        ArticleDbHelper db = new ArticleDbHelper(app());
        // Both actions finish asynchronously, so the test waits for the collect record and the
        // in-memory liked id before checking the rest.
        waitUntil(() -> db.findRecord("articleCollect", uid, latestId) != null
                && ArticleStateManager.likedArticleIds.contains(latestId));
        assertNotNull(db.findRecord("articleLike", uid, latestId));
        // Exactly 1, because the author liked and collected only the hot article, never the latest
        // one.
        assertEquals(1, info(latestId).getInt("upnum"));
        assertEquals(1, info(latestId).getInt("collectnum"));
        // The like count shows on the detached row that was clicked.
        assertEquals("1", text(r, R.id.like_num));
        r.findViewById(R.id.layout_userinfo).performClick();
        Intent zone = waitForStartedActivity();
        assertEquals(UserZoneActivity.class.getName(), zone.getComponent().getClassName());
        assertEquals(a.uid, zone.getStringExtra("USERID"));
        r.findViewById(R.id.share_image).performClick();
        assertEquals(PostShareActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());

        // 2.6 the publish button
        click(main, R.id.post_add);
        assertEquals(PublishActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
    }

    /** A finger dragged straight up (dy < 0) or down (dy > 0) across a view, then lifted. */
    static void drag(View view, int dy) {
        long t = SystemClock.uptimeMillis();
        // An upward drag starts 5 px above the bottom edge and a downward one 5 px below the top.
        // With dy = -4000 and a 1000 px view, the finger starts at 995 and ends at -3005.
        float x = view.getWidth() / 2f, y = dy < 0 ? view.getHeight() - 5 : 5;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten moves, each a tenth of dy further. The main looper is idled after each one so
            // the list's scroll and load-more callbacks run between moves.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
            shadowOf(android.os.Looper.getMainLooper()).idle();
        }
        // Lifted 10 ms after the last move, at the full offset.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void latestAndHotTabs_scrollToTheEndLoadsMore_pullDownRefreshes() throws Exception {
        Author a = seedAuthor();
        // Eleven posts against a page of ten leave exactly one for the next page; i = 0 is the
        // oldest, so it becomes row 10 after loading more.
        for (int i = 0; i < 11; i++) {
            publish(a.token, "第" + i + "条" + a.name, null);
        }
        MainActivity main = signUp();
        click(main, R.id.main_tab_post);
        ListView latest = shownIn(main, R.id.latest_listview);
        // Exactly ten rows, not counting footers, must show before the drag, so the growth checked
        // afterwards comes from the next page.
        waitUntil(() -> latest.getAdapter() != null && latest.getAdapter().getCount() - latest.getFooterViewsCount() == 10);
        drag(latest, -4000);   // to the last row: the next page (the 11th post) is asked for and shown
        idleFor(2000);
        waitUntil(() -> latest.getAdapter().getCount() - latest.getFooterViewsCount() > 10);
        assertEquals("第0条" + a.name, ((MomentsAdapter.FeedItem) latest.getAdapter().getItem(10)).article.content);

        String newest = publish(a.token, "刚发的" + a.name, null);
        // Puts the list back at its first row, so the downward drag on the refresh layout starts
        // from the top of the list.
        latest.setSelection(0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        drag(main.findViewById(R.id.latest_swipe_refresh), 600);
        // The refresh succeeded once the post made after the first load is row 0.
        waitUntil(() -> newest.equals(((MomentsAdapter.FeedItem) latest.getAdapter().getItem(0)).article.articleId));

        // Hot pages by the exclusion list: the next page holds none of the articles already shown
        ListView hot = shownIn(main, R.id.hot_listview);
        waitUntil(() -> hot.getAdapter() != null && hot.getAdapter().getCount() - hot.getFooterViewsCount() == 10);
        drag(hot, -4000);
        idleFor(2000);
        waitUntil(() -> hot.getAdapter().getCount() - hot.getFooterViewsCount() > 10);
        java.util.Set<String> ids = new java.util.HashSet<>();
        for (int i = 0; i < hot.getAdapter().getCount() - hot.getFooterViewsCount(); i++) {
            // Set.add returns false for an id already seen, so any article repeated across the two
            // Hot pages fails here.
            assertTrue(ids.add(((MomentsAdapter.FeedItem) hot.getAdapter().getItem(i)).article.articleId));
        }
    }

    @Test
    public void playAndMeTabs_tilesOpenTheirScreens_rateUsOpensTheStore() throws Exception {
        MainActivity main = signUp();
        // 2.7
        click(main, R.id.main_tab_play);
        // Each entry pairs a tile's view id with the activity class its click must start; the loop
        // casts both back.
        Object[][] play = {{R.id.read_layout, ReadActivity.class}, {R.id.topic_layout, TopicActivity.class},
                {R.id.music_layout, MusicPostActivity.class}};
        for (Object[] tile : play) {
            click(main, (Integer) tile[0]);
            assertEquals(((Class<?>) tile[1]).getName(), waitForStartedActivity().getComponent().getClassName());
        }
        // 2.8
        click(main, R.id.main_tab_profile);
        // The profile's name must match the session's user name.
        assertEquals(LoginSession.getInstance().getUserName(), text(main, R.id.username));
        Object[][] me = {{R.id.vip_layout, VipCenterActivity.class}, {R.id.points_layout, PointsRewardActivity.class},
                {R.id.userimage_editor, SetAvatarActivity.class}, {R.id.profile_moments, MyMomentsActivity.class},
                {R.id.profile_match, com.caltato.cozyou.match.activity.MatchRecordActivity.class},
                {R.id.profile_collects, MyCollectActivity.class}, {R.id.profile_collects_music, MusicCollectsActivity.class},
                {R.id.profile_collects_video, VideoCollectActivity.class}, {R.id.profile_settings, SettingsActivity.class}};
        for (Object[] tile : me) {
            click(main, (Integer) tile[0]);
            assertEquals(((Class<?>) tile[1]).getName(), waitForStartedActivity().getComponent().getClassName());
        }
        click(main, R.id.profile_diary);   // the notice first, then the diary
        // Confirms the notice; only then is the diary started.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(DiaryActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        click(main, R.id.cozu_store);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The store flow needs two positive clicks: the first button's work is posted, so the
        // looper runs before whatever dialog is latest afterwards is confirmed.
        idleFor(0);   // the button's listener runs from the dialog's handler
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Intent store = waitForStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link is a market URI built from the app's own package name.
        assertEquals("market://details?id=" + app().getPackageName(), store.getDataString());
    }

    /** Opens the first Latest row's detail from the Moments tab (as a user does); the detail is created. */
    static ArticleDetailActivity openFromLatest(MainActivity main, String id) {
        click(main, R.id.main_tab_post);
        ListView latest = shownIn(main, R.id.latest_listview);
        // Waits until row 0 is this very article, so the click cannot open an older one that
        // showed first.
        waitUntil(() -> latest.getAdapter() != null && latest.getAdapter().getCount() > 0
                && id.equals(((MomentsAdapter.FeedItem) latest.getAdapter().getItem(0)).article.articleId));
        // Clicks position 0 with a freshly built row view and id 0, as the list would on a tap.
        latest.performItemClick(row(latest, 0), 0, 0);
        // follow, from AppTest, takes the started activity and returns it created.
        return follow(ArticleDetailActivity.class);
    }

    @Test
    public void detail_likeCollectCommentReplyLikeCommentDelete_backUpdatesTheList() throws Exception {
        Author a = seedAuthor();
        String id = publish(a.token, "详情" + a.name, null);
        // The author comments first, so the detail opens with one comment to check, like and reply
        // to.
        raw("comments/publish", a.token, form("articleid", id, "content", "作者的评论", "baseCommentId", "0",
                "baseUserName", "default"), null);
        MainActivity main = signUp();
        String uid = LoginSession.getInstance().getUid();
        waitUntil(() -> ArticleStateManager.getInstance().loaded);
        ArticleDetailActivity detail = openFromLatest(main, id);
        // Keeps the for-result request main made, so the detail's result can later be fed back to
        // main with the matching intent.
        ShadowActivity.IntentForResult opened = shadowOf(main).getNextStartedActivityForResult();

        // 3.1: text, counts, the author's comment with its time
        assertEquals("详情" + a.name, text(detail, R.id.detail_content));
        assertEquals("1", text(detail, R.id.comment_num));
        ListView list = detail.findViewById(R.id.comment_pulm_lv);
        // The author's comment is expected at position 1 of the comment list's adapter, the first
        // comment slot.
        View first = row(list, 1);
        assertEquals("作者的评论", text(first, R.id.id_content));
        // Only the time's length, exactly 16 characters, is checked, not its value.
        assertEquals(16, text(first, R.id.id_time).length());

        // 3.2 / 3.3
        click(detail, R.id.like_view);
        click(detail, R.id.collect_view);
        assertEquals("1", text(detail, R.id.like_num));
        assertEquals("1", text(detail, R.id.collect_num));
        // Reads the server's counts, confirming the taps reached it and did not just change the
        // screen.
        assertEquals(1, info(id).getInt("upnum"));
        assertEquals(1, info(id).getInt("collectnum"));
        assertTrue(ArticleStateManager.likedArticleIds.contains(id));
        ArticleDbHelper db = new ArticleDbHelper(app());   // the marks outlive a restart
        assertNotNull(db.findRecord("articleLike", uid, id));
        assertNotNull(db.findRecord("articleCollect", uid, id));

        // 3.6: the heart likes the comment's own id
        first.findViewById(R.id.id_up).performClick();
        // Index 0 of the reply is the author's comment, the only one so far, now with one like.
        assertEquals(1, comments(id).getJSONArray("array").getJSONObject(0).getInt("upnum"));

        // 3.4: comment (more than 200 characters are refused), then a reply to the author's comment
        click(detail, R.id.comment_view);
        Dialog box = ShadowDialog.getLatestDialog();
        EditText edit = box.findViewById(R.id.comment_edit);
        // A 201-character string is appended as typing would; the box must cut it to 200 and,
        // after the looper runs, show the limit toast.
        edit.getText().append(new String(new char[201]).replace('\0', '字'));   // typed into the box
        assertEquals(200, edit.getText().length());
        idleFor(0);
        assertEquals("您最多能输入200个字", ShadowToast.getTextOfLatestToast());
        edit.setText("我的评论");
        box.findViewById(R.id.comment_send).performClick();
        assertEquals("2", text(detail, R.id.comment_num));
        // The new comment takes position 1 and pushes the author's comment to 2, so the item click
        // on 2 opens a reply to the author.
        View mine = row(list, 1);
        assertEquals("我的评论", text(mine, R.id.id_content));
        assertEquals(16, text(mine, R.id.id_time).length());
        list.performItemClick(row(list, 2), 2, 0);   // the author's comment → reply
        box = ShadowDialog.getLatestDialog();
        ((EditText) box.findViewById(R.id.comment_edit)).setText("回你");
        box.findViewById(R.id.comment_send).performClick();
        // The reply is newest, so it sits at position 1 with a prefix naming the author it
        // answers.
        assertTrue(text(row(list, 1), R.id.id_content).startsWith("回复 " + a.name));
        // The server now holds three comments: the author's, mine and the reply.
        assertEquals(3, comments(id).getInt("length"));

        // 3.5: a long-press on the footer row does nothing; on my own comment, confirm → deleted
        assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, null, list.getAdapter().getCount() - 1, 0));
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(0);
        // Headers and footers are subtracted to count only comment rows, leaving two.
        assertEquals(2, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
        assertEquals(2, comments(id).getInt("length"));
        assertEquals("2", text(detail, R.id.comment_num));

        // back returns the article and its position; the Latest list takes the new counts
        detail.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        Intent back = shadowOf(detail).getResultIntent();
        assertEquals(0, back.getIntExtra("position", -1));
        // Hands the detail's result to main as if the detail had closed, so Latest row 0 takes the
        // updated like, collect and comment counts.
        shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, back);
        ListView latest = main.findViewById(R.id.latest_listview);
        ArticleFeed.Article shown = ((MomentsAdapter.FeedItem) latest.getAdapter().getItem(0)).article;
        assertEquals(1, shown.upNum);
        assertEquals(1, shown.collectNum);
        assertEquals(2, shown.commentNum);
    }

    @Test
    public void detail_deepLinkLoadsByIdAndVisitorIsAskedToRegister() throws Exception {
        Author a = seedAuthor();
        String id = publish(a.token, "链接" + a.name, null);
        // The phone-state permission is granted before the tourist sign-in.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisterActivity register = launch(RegisterActivity.class);
        click(register, R.id.next);   // tourist sign-in
        follow(MainActivity.class);
        assertTrue(LoginSession.getInstance().isVisitor());

        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("cozyou://article?id=" + id));
        // Built straight from a VIEW intent whose query carries the article id, with no list
        // behind it, so the detail must load the article by that id.
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class, link).setup().get();
        assertEquals("链接" + a.name, text(detail, R.id.detail_content));
        click(detail, R.id.like_view);
        AlertDialog goRegister = ShadowAlertDialog.getLatestAlertDialog();
        // A visitor's like shows the register prompt instead of liking; neither the screen count
        // nor the server's upnum changes.
        assertEquals(detail.getString(R.string.error_visitor_general), shadowOf(goRegister).getMessage().toString());
        assertEquals("0", text(detail, R.id.like_num));
        assertEquals(0, info(id).getInt("upnum"));
    }

    /** A small real PNG file in the app's cache (a picture the user picks). */
    static File pngFile() throws Exception {
        // An 8×8 bitmap filled with one colour is enough for a real, decodable PNG.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        // nanoTime in the name gives each call its own file in the cache dir.
        File file = new File(app().getCacheDir(), "pick" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Opens ReportActivity through the detail's "more" → ArticleReportActivity → the given button. */
    static ReportActivity openReport(MainActivity main, String id, int button) {
        ArticleDetailActivity detail = openFromLatest(main, id);
        click(detail, R.id.right);
        ArticleReportActivity choices = follow(ArticleReportActivity.class);
        // allowClick is called before the choice is clicked on the newly followed screen.
        allowClick();
        click(choices, button);
        return follow(ReportActivity.class);
    }

    @Test
    public void report_withPictureUploadsThenReports_filterHidesTheArticle_emptyAndTooLongRefused() throws Exception {
        Author a = seedAuthor();
        String id = publish(a.token, "被举报" + a.name, null);
        MainActivity main = signUp();
        // Storage and camera are granted up front, so the picture picker opens without a
        // permission prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);

        // 3.7 report article: reason + one picture (upload URL, PUT, then cms/report/article) → MainActivity
        ReportActivity report = openReport(main, id, R.id.report_article);
        // The report screen is given the full report endpoint, host included, and the article id
        // as extras.
        assertEquals("https://203.0.113.10/v1/cms/report/article", report.getIntent().getStringExtra("REPORTURL"));
        assertEquals(id, report.getIntent().getStringExtra("REPORTARTICLEID"));
        click(report, R.id.next);   // nothing written, no picture
        // Sending with no text and no picture is refused with the content alert toast.
        assertEquals(report.getString(R.string.publish_content_alert), ShadowToast.getTextOfLatestToast());
        // Unlike the comment box, the report box keeps 201 characters and refuses them only on
        // send.
        type(report, R.id.et_moment_add_content, new String(new char[201]).replace('\0', '长'));
        click(report, R.id.next);
        assertEquals("字数不能超过200", ShadowToast.getTextOfLatestToast());
        type(report, R.id.et_moment_add_content, "内容不当");
        // Adding a picture goes through the nine-photo callback, which starts the picker for a
        // result; the picked file's path is then fed back as the picker's reply.
        report.onClickAddNinePhotoItem(null, null, 0, new ArrayList<>());
        ShadowActivity.IntentForResult picker = shadowOf(report).getNextStartedActivityForResult();
        ArrayList<String> picked = new ArrayList<>();
        picked.add(pngFile().getAbsolutePath());
        shadowOf(report).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra(BGAPhotoPickerActivity.EXTRA_SELECTED_PHOTOS, picked));
        click(report, R.id.next);
        // A sent report returns to MainActivity, where the success toast shows.
        follow(MainActivity.class);
        assertEquals(report.getString(R.string.report_article_success), ShadowToast.getTextOfLatestToast());

        // filter article: same path; afterwards the article is gone from my feed
        ReportActivity filter = openReport(main, id, R.id.filter_article);
        type(filter, R.id.et_moment_add_content, "不想看");
        click(filter, R.id.next);
        follow(MainActivity.class);
        assertEquals(filter.getString(R.string.filter_success), ShadowToast.getTextOfLatestToast());
        // Asks the server for the tested user's first Latest page directly, so the check does not
        // depend on the app's cached list.
        JSONArray feed = raw("articles/latest", LoginSession.getInstance().getToken(), form("size", "10", "start", "0"), null)
                .getJSONArray("array");
        for (int i = 0; i < feed.length(); i++) {
            assertFalse(id.equals(feed.getJSONObject(i).getString("articleid")));
        }
    }

    @Test
    public void share_cardGoesToShareStandIn_savingWritesAFile_pictureOpensFullScreen() throws Exception {
        Author a = seedAuthor();
        // Asks for an upload URL and object name, then PUTs the PNG bytes there before publishing;
        // the response is closed unread.
        JSONObject up = raw("articles/publish/url", a.token, form("format", "jpg"), null);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        new OkHttpClient().newCall(new Request.Builder().url(up.getString("url"))
                .put(RequestBody.create(MediaType.get("image/png"), png.toByteArray())).build()).execute().close();
        // The uploaded picture's objname becomes the moment's single image.
        String id = publish(a.token, "有图" + a.name, up.getString("objname"));
        MainActivity main = signUp();
        ArticleDetailActivity detail = openFromLatest(main, id);

        // 3.9: the picture opens full screen from its URL
        click(detail, R.id.detail_image);
        WatchImageActivity watch = follow(WatchImageActivity.class);
        // The full-screen view is given a URL ending in the uploaded object's name.
        assertTrue(watch.getIntent().getStringExtra("url").endsWith(up.getString("objname")));
        // bitmap is set once the image has been fetched and decoded, so the wait covers the
        // download.
        waitUntil(() -> watch.bitmap != null);
        assertEquals(View.VISIBLE, watch.findViewById(R.id.watch_image_view).getVisibility());

        // 3.8: the share card goes to WeChat through the share stand-in; saving writes a PNG file
        click(detail, R.id.share_image);
        PostShareActivity share = follow(PostShareActivity.class);
        click(share, R.id.wx_func_panel);
        // ShareAction.lastShared records the last share made, so platform and media are checked
        // there rather than in any app.
        assertEquals(SHARE_MEDIA.WEIXIN, ShareAction.lastShared.getPlatform());
        assertNotNull(ShareAction.lastShared.getMedia());
        click(share, R.id.picture_func_panel);   // asks for storage first; granting it saves the picture once
        String[] storage = shadowOf(share).getLastRequestedPermission().requestedPermissions;
        shadowOf(app()).grantPermissions(storage);
        // Toasts are counted before permission is granted, so exactly one new toast proves the
        // picture was saved once.
        int toasts = ShadowToast.shownToastCount();
        share.onRequestPermissionsResult(shadowOf(share).getLastRequestedPermission().requestCode, storage,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("已保存至"));
        long settled = System.currentTimeMillis() + 1000;   // a second save would have shown its toast by now
        // Polls until a second has passed since the save toast, giving any second save time to
        // show its toast before counting.
        waitUntil(() -> System.currentTimeMillis() > settled);
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        // The toast names the folder between "已保存至" and "文件夹"; stripping both leaves the directory
        // path, which is then searched for PNG files.
        String dir = ShadowToast.getTextOfLatestToast().replace("已保存至", "").replace("文件夹", "");
        File[] files = new File(dir).listFiles((d, n) -> n.endsWith(".png"));
        assertTrue(files != null && files.length > 0 && files[0].length() > 0);
    }
}
