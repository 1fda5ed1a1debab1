/*
 * Covers users and social features end to end: My Moments, following, visitors, reporting and
 * blacklisting, and collections. The tests drive the screens under Robolectric and use server
 * calls for setup and checks. Helpers build forms from name/value pairs, buy VIP through the order
 * endpoints, switch the device's account through Settings, open a user zone from an article
 * detail, and confirm long-press deletions. Several tests use two accounts in turn: switchUser
 * leaves LoginSession on the new user, so each uid is read right after its switch. rows unwraps a
 * HeaderViewListAdapter, so its positions count data rows only.
 */
package com.caltato.cozyou;

import static com.caltato.cozyou.MatchJobsTest.call;
import static com.caltato.cozyou.MatchJobsTest.login;
import static com.caltato.cozyou.MatchJobsTest.publish;
import static com.caltato.cozyou.MatchJobsTest.row;
import static com.caltato.cozyou.MatchJobsTest.shown;
import static com.caltato.cozyou.MatchJobsTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Adapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import com.caltato.cozyou.follower.model.FolloweeList;
import com.caltato.cozyou.follower.ui.FolloweeActivity;
import com.caltato.cozyou.follower.ui.FollowerActivity;
import com.caltato.cozyou.testing.AppTest;
import com.caltato.cozyou.video.ui.VideoCollectActivity;
import com.caltato.cozyou.visitor.activity.VisitorHistoryActivity;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import app.articlestate.ArticleStateManager;
import app.common.HttpRequests;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.ArticleFeed2;
import app.net.LoginSession;
import app.user.db.ArticleDbHelper;
import app.userlist.UserItem;

/** Users and social (JOBS 5.1–5.11) from the app's screens, against the server. */
public class SocialJobsTest extends AppTest {

    /**
     * Pairs are read two at a time, and a repeated name keeps its last value. An odd count throws
     * ArrayIndexOutOfBoundsException on the last name.
     */
    static Map<String, String> form(String... kv) {
        Map<String, String> form = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            form.put(kv[i], kv[i + 1]);
        }
        return form;
    }

    /** Buys one month of VIP with the payment stand-in (the test marks the order paid). */
    static void becomeVip() throws Exception {
        // The order is marked paid on the test server before checkOrder runs, so checkOrder finds
        // a paid order and grants VIP to the current session's user.
        String order = call("pay/ali/createOrder", form("type", "1", "mount", "1200"), null).getString("orderId");
        server().markOrderPaid(order);
        call("pay/checkOrder", form("out_trade_no", order), null);
    }

    /** Another account on this device: Profile → Settings → log out, then sign up (or sign in) as the other user. */
    static MainActivity switchUser(MainActivity main, String phone, boolean signUp) throws Exception {
        click(main, R.id.main_tab_profile);
        allowClick();
        click(main, R.id.profile_settings);
        // Logging out from Settings must lead to LoginActivity before another account can sign up
        // or sign in.
        SettingsActivity settings = follow(SettingsActivity.class);
        allowClick();
        click(settings, R.id.exit);
        follow(LoginActivity.class);
        // A new phone needs signUp. A phone that already has an account, as when switching back,
        // uses login.
        return signUp ? signUp(phone) : login(phone);
    }

    static MyMomentsActivity openMyMoments(MainActivity main) {
        click(main, R.id.main_tab_profile);
        click(main, R.id.profile_moments);
        return follow(MyMomentsActivity.class);
    }

    /** An article's detail (as a feed row opens it), then its author's avatar → that user's zone. */
    static UserZoneActivity openZoneFromArticle(String articleId) throws Exception {
        // The article is fetched from the server and parsed into the same Article object a feed
        // row would put in the intent.
        ArticleFeed.Article article = ArticleFeed.parseArticle(call("articles/info", form("id", articleId), null), false);
        ArticleDetailActivity detail = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent(app(), ArticleDetailActivity.class).putExtra("article", article)).setup().get();
        // Tapping the author block of the detail screen opens that author's zone.
        click(detail, R.id.post_author_info);
        return follow(UserZoneActivity.class);
    }

    static void longPress(ListView list, int position) {
        // The listener is called directly with a null view, and the id is set equal to the
        // position. The confirm button of the resulting dialog is pressed and the main looper
        // idled, so the deletion runs before the caller checks.
        list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row adapter behind a list with a header. */
    static Adapter rows(ListView list) {
        // Lists get their adapter only after their first load, so the test waits before unwrapping
        // it.
        waitUntil(() -> list.getAdapter() != null);
        return list.getAdapter() instanceof HeaderViewListAdapter
                ? ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter() : list.getAdapter();
    }

    @Test
    public void myMoments_headerCountsVipBadge_deleteAndPinAtMostTwo() throws Exception {
        MainActivity main = signUp();
        // Four posts are published through the API. The header then counts them, and they fill the
        // list newest first.
        for (int i = 1; i <= 4; i++) {
            publish("我的第" + i + "条", null);
        }
        MyMomentsActivity mine = openMyMoments(main);
        // The header shows the account's age in days and its post count: 0 days and 4 posts for a
        // new account.
        assertEquals("0天，4个瞬间", text(mine, R.id.history));
        assertEquals("0", text(mine, R.id.follower_num));
        assertEquals("0", text(mine, R.id.follee_num));
        // The VIP badge stays hidden until a VIP purchase.
        assertEquals(View.GONE, mine.findViewById(R.id.vip_icon).getVisibility());

        ListView list = mine.findViewById(R.id.id_pulm_lv);
        longPress(list, 1);   // the newest post, under the header
        // Deleting one post leaves three data rows, not counting the header.
        assertEquals(3, rows(list).getCount());
        // After the delete, the next-newest post moves up under the header.
        assertEquals("我的第3条", row(mine, R.id.id_pulm_lv, 1).content);

        // pin from the row menu: two at most, the third is refused with the code's message
        for (int i = 0; i < 3; i++) {   // a pinned post moves to the top, so the last row is always unpinned
            // Position 2 is the last of the three data rows. Its more button opens the row menu
            // that holds the pin action.
            rows(list).getView(2, null, list).findViewById(R.id.more_area).performClick();
            Dialog menu = ShadowDialog.getLatestDialog();
            menu.findViewById(R.id.set_top_area).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The third pin attempt is refused with the toast quoted here.
        assertEquals("目前最多只能置顶两条瞬间,如需置顶更多，可先取消当前置顶", ShadowToast.getTextOfLatestToast());
        // Read from the server: the first two posts on the first page are pinned and the third is
        // not.
        JSONObject page = call("user/postlist", form("size", "10", "start_id", "0"), null);
        assertEquals(1, page.getJSONArray("array").getJSONObject(0).getInt("isTop"));
        assertEquals(1, page.getJSONArray("array").getJSONObject(1).getInt("isTop"));
        assertEquals(0, page.getJSONArray("array").getJSONObject(2).getInt("isTop"));
        // unpin the first pinned one
        rows(list).getView(0, null, list).findViewById(R.id.more_area).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_top_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(mine.getString(R.string.cancel_article_top_success), ShadowToast.getTextOfLatestToast());

        // After buying VIP, reopening My Moments reloads the header, which must now show the
        // badge.
        becomeVip();
        assertEquals(View.VISIBLE, openMyMoments(main).findViewById(R.id.vip_icon).getVisibility());
    }

    @Test
    public void myMoments_pinningTheLastLoadedPost_theNextPageRepeatsNone() throws Exception {
        MainActivity main = signUp();
        // Twelve posts exceed the first page of ten rows, so a second page must be loaded.
        for (int i = 1; i <= 12; i++) {
            publish("帖" + i, null);
        }
        ListView list = openMyMoments(main).findViewById(R.id.id_pulm_lv);
        assertEquals(10, rows(list).getCount());
        // Pins the tenth and last loaded post, which moves it to the top. The next page must then
        // add only the two posts still unloaded, giving 12 rows with no repeats.
        rows(list).getView(9, null, list).findViewById(R.id.more_area).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.set_top_area).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Dragging far past the end reaches the last row, which starts the next page load. idleFor
        // then lets the request and its reply run.
        FeedsJobsTest.drag(list, -4000);   // to the last row: the next page
        idleFor(2000);
        waitUntil(() -> rows(list).getCount() > 10);
        assertEquals(12, rows(list).getCount());
    }

    @Test
    public void followInZoneAndInListRows_listsAndCountsChange() throws Exception {
        String phoneA = newPhone();
        MainActivity mainA = signUp(phoneA);
        String uidA = LoginSession.getInstance().getUid();
        String post = publish("A的瞬间", null);
        MainActivity mainB = switchUser(mainA, newPhone(), true);
        String uidB = LoginSession.getInstance().getUid();

        // Account B opens A's zone from A's post. Position 1 is the post, under the zone's header.
        UserZoneActivity zone = openZoneFromArticle(post);
        assertEquals(post, row(zone, R.id.id_pulm_lv, 1).articleId);
        assertEquals("1个瞬间", text(zone, R.id.history));
        // Following in the zone swaps the follow button for the unfollow button.
        click(zone, R.id.follow_view);
        assertEquals(View.VISIBLE, zone.findViewById(R.id.cancel_follow_view).getVisibility());
        assertEquals(View.GONE, zone.findViewById(R.id.follow_view).getVisibility());

        MyMomentsActivity mineB = openMyMoments(mainB);
        assertEquals("1", text(mineB, R.id.follower_num));   // whom I follow
        click(mineB, R.id.follower_num);
        FolloweeActivity followees = follow(FolloweeActivity.class);
        ListView list = followees.findViewById(R.id.follower_listview);
        // The only followee of B must be A.
        FolloweeList.FolloweeUser a = (FolloweeList.FolloweeUser) rows(list).getItem(0);
        assertEquals(uidA, a.uid);
        View rowA = rows(list).getView(0, null, list);
        rowA.findViewById(R.id.cancel_button).performClick();   // unfollow in the list row
        assertEquals(View.VISIBLE, rowA.findViewById(R.id.follow_button).getVisibility());
        // Passing rowA as the convertView redraws the same row, as a list does on scrolling. It
        // must still show the unfollowed state.
        rows(list).getView(0, rowA, list);   // drawn again, as when it scrolls back: still unfollowed
        assertEquals(View.VISIBLE, rowA.findViewById(R.id.follow_button).getVisibility());
        // A freshly opened followee list shows its empty view, so the unfollow reached the server.
        assertEquals(View.VISIBLE, shown(launch(FolloweeActivity.class), R.id.zeroView).getVisibility());
        rowA.findViewById(R.id.follow_button).performClick();   // and follow again from the row
        assertEquals(View.VISIBLE, rowA.findViewById(R.id.cancel_button).getVisibility());

        // Switching back to A uses login, because A's account already exists.
        MyMomentsActivity mineA = openMyMoments(switchUser(mainB, phoneA, false));
        assertEquals("1", text(mineA, R.id.follee_num));   // who follows me
        click(mineA, R.id.follee_num);
        FollowerActivity followers = follow(FollowerActivity.class);
        ListView fans = followers.findViewById(R.id.follower_listview);
        assertEquals(uidB, ((FolloweeList.FolloweeUser) rows(fans).getItem(0)).uid);
        // A does not follow B, so B's row in A's follower list offers the follow button.
        assertEquals(View.VISIBLE, rows(fans).getView(0, null, fans).findViewById(R.id.follow_button).getVisibility());
        fans.performItemClick(null, 0, 0);   // a row opens that user's zone
        UserZoneActivity zoneB = follow(UserZoneActivity.class);
        assertEquals(uidB, zoneB.getIntent().getStringExtra("USERID"));
        // B has published nothing, so B's zone ends on its empty view.
        waitUntil(() -> zoneB.findViewById(R.id.zeroView).getVisibility() == View.VISIBLE);   // B has no posts
        assertEquals(View.VISIBLE, zoneB.findViewById(R.id.follow_view).getVisibility());
    }

    @Test
    public void visitorHistory_nonVipGetsGoVipDialog_vipSeesTheVisit() throws Exception {
        String phoneA = newPhone();
        MainActivity mainA = signUp(phoneA);
        String post = publish("来看看我", null);
        MainActivity mainB = switchUser(mainA, newPhone(), true);
        String uidB = LoginSession.getInstance().getUid();
        // Opening A's zone as B is what records B's visit.
        openZoneFromArticle(post);   // B's visit is recorded

        MyMomentsActivity mine = openMyMoments(switchUser(mainB, phoneA, false));
        // The next button of My Moments opens the visitor history.
        click(mine, R.id.next);
        VisitorHistoryActivity visitors = follow(VisitorHistoryActivity.class);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog goVip = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开通会员即可查看谁访问过你", shadowOf(goVip).getMessage().toString());
        goVip.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(VipCenterActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        // A user without VIP gets only the dialog; the visitor list is never given an adapter.
        assertEquals(null, ((ListView) visitors.findViewById(R.id.match_list)).getAdapter());

        becomeVip();
        VisitorHistoryActivity again = launch(VisitorHistoryActivity.class);
        ListView list = again.findViewById(R.id.match_list);
        // Once A has VIP, a fresh visitor screen lists exactly one visitor, which must be B.
        waitUntil(() -> list.getAdapter() != null && rows(list).getCount() == 1);
        assertEquals(uidB, ((UserItem) rows(list).getItem(0)).uuid);
        // The zone button on a visitor row opens that visitor's zone.
        rows(list).getView(0, null, list).findViewById(R.id.zone_button).performClick();
        assertEquals(uidB, follow(UserZoneActivity.class).getIntent().getStringExtra("USERID"));
    }

    @Test
    public void visitorHistory_aFailedLaterPageCanBePulledAgain() throws Exception {
        signUp();
        String me = LoginSession.getInstance().getUid();
        becomeVip();
        for (int i = 0; i < 11; i++) {
            // The seed author requests this user's info eleven times. The visitor list is then
            // handed to the shared helper, which checks that a later page that failed can be
            // pulled again.
            FeedsJobsTest.raw("user/userInfo", FeedsJobsTest.seedAuthor().token, form("uid", me), null);   // a visit
        }
        MatchJobsTest.pullAgainAfterAFailedPage(launch(VisitorHistoryActivity.class).findViewById(R.id.match_list));
    }

    @Test
    public void reportAndBlacklistFromZone_blacklistedPostsLeaveTheFeed() throws Exception {
        MainActivity mainA = signUp();
        String uidA = LoginSession.getInstance().getUid();
        String post = publish("会被拉黑的人", null);
        switchUser(mainA, newPhone(), true);

        UserZoneActivity zone = openZoneFromArticle(post);
        // The right-hand title button of the zone opens the report menu for the zone's owner.
        click(zone, R.id.right);
        UserReportActivity menu = follow(UserReportActivity.class);
        assertEquals(uidA, menu.getIntent().getStringExtra("USERID"));
        // allowClick runs before each menu click.
        allowClick();
        click(menu, R.id.report_user);
        ReportActivity report = follow(ReportActivity.class);
        type(report, R.id.et_moment_add_content, "发广告");
        click(report, R.id.next);
        waitUntil(report::isFinishing);
        // A report closes its screen and shows the report success toast.
        assertEquals(report.getString(R.string.report_user_success), ShadowToast.getTextOfLatestToast());

        allowClick();
        click(menu, R.id.forbid_user);
        ReportActivity block = follow(ReportActivity.class);
        type(block, R.id.et_moment_add_content, "不想再看到");
        click(block, R.id.next);
        waitUntil(block::isFinishing);
        assertEquals(block.getString(R.string.blacklist_success), ShadowToast.getTextOfLatestToast());
        ApiResponse[] latest = new ApiResponse[1];   // the Latest list: A's post is gone (302 = nothing left)
        // The request is synchronous, so latest[0] is set once the call returns. A network failure
        // is turned into an AssertionError.
        HttpRequests.postWithTokenSync(server().url() + "/v1/articles/latest", new Callback() {
            public void onFailure(Call call, IOException e) {
                throw new AssertionError(e);
            }

            public void onResponse(Call call, Response response) throws IOException {
                latest[0] = new ApiResponse(response);
            }
        }, form("size", "50", "start", "0"), null);
        // Passes when the latest list returns a status other than 200, or when it returns 200 with
        // no entry carrying A's uid.
        assertFalse(latest[0].statusCode == 200 && latest[0].data.toString().contains("\"uid\":\"" + uidA + "\""));
    }

    @Test
    public void collectedArticleAndVideo_listed_longPressUncollects() throws Exception {
        MainActivity author = signUp();
        String post = publish("值得收藏", null);
        // videoCheck registers a unique URL and returns its videoId. The video is then published
        // with imgnum 0 and an imglist holding one empty string.
        String videoId = call("video/videoCheck", null, new JSONObject().put("url", "https://v.example.com/" + newPhone()))
                .getString("videoId");
        JSONObject data = new JSONObject().put("videoid", Integer.parseInt(videoId)).put("content", "收藏的视频")
                .put("imgnum", 0).put("imglist", new org.json.JSONArray().put(""));
        String video = call("video/publish", null, new JSONObject().put("data", data)).getString("articleid");
        MainActivity main = switchUser(author, newPhone(), true);
        String uid = LoginSession.getInstance().getUid();
        // The collect mark is only kept after ArticleStateManager has loaded, so the test waits
        // for that first.
        waitUntil(() -> ArticleStateManager.getInstance().loaded);
        ArticleDetailActivity page = Robolectric.buildActivity(ArticleDetailActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("cozyou://article?id=" + post))).setup().get();
        click(page, R.id.collect_view);   // collected through the app, which keeps the mark
        // The video is collected directly through the API, not through a screen.
        call("video/articles/collect", null, new JSONObject().put("articleid", video));

        click(main, R.id.main_tab_profile);
        click(main, R.id.profile_collects);
        MyCollectActivity articles = follow(MyCollectActivity.class);
        ListView list = articles.findViewById(R.id.collect_listview);
        // The collection list has no header offset here, so row 0 is the collected article.
        assertEquals(post, row(articles, R.id.collect_listview, 0).articleId);
        list.performItemClick(null, 0, 0);
        Intent detail = waitForStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the collected article as a serialized extra.
        assertEquals(post, ((ArticleFeed.Article) detail.getSerializableExtra("article")).articleId);
        longPress(list, 0);
        assertEquals(articles.getString(R.string.article_cancelCollect_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows(list).getCount());
        // Uncollecting clears both the in-memory collected set and the article's record in the
        // local database.
        assertFalse(ArticleStateManager.collectedArticleIds.contains(post));   // and the mark goes with it
        assertNull(new ArticleDbHelper(app()).findRecord("articleCollect", uid, post));

        click(main, R.id.profile_collects_video);
        VideoCollectActivity videos = follow(VideoCollectActivity.class);
        ListView videoList = videos.findViewById(R.id.collect_listview);
        // The video collection loads from the server, so the test waits for exactly one row.
        waitUntil(() -> videoList.getAdapter() != null && rows(videoList).getCount() == 1);
        videoList.performItemClick(null, 0, 0);
        Intent player = waitForStartedActivity();
        assertEquals(VideoDetailActivity.class.getName(), player.getComponent().getClassName());
        ArticleFeed2.ArticleItem opened = (ArticleFeed2.ArticleItem) player.getSerializableExtra("video");
        // articleId of ArticleItem is not a String, so it is converted before being compared.
        assertEquals(video, String.valueOf(opened.articleId));
        longPress(videoList, 0);
        assertEquals(0, rows(videoList).getCount());
        // Reopening the video collection after the long-press delete must show its empty view.
        click(main, R.id.profile_collects_video);
        assertEquals(View.VISIBLE, shown(follow(VideoCollectActivity.class), R.id.zeroView).getVisibility());
    }
}
