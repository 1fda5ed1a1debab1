/*
 * Drives the video, reading-column and search screens under Robolectric against a running server,
 * seeding posts through direct server calls and then checking both what the screens show and what
 * the server records. seedVideo registers a page and publishes a post for it. openVideo finds that
 * post's row in the Post tab's video list and follows the tap into the detail screen, and text
 * reads a TextView by id. Each test starts by signing up through the app, then steps the screens
 * with AppTest's click, follow, launch and waitUntil helpers.
 */
package com.caltato.cozyou;

import static com.caltato.cozyou.MatchJobsTest.call;
import static com.caltato.cozyou.SocialJobsTest.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.caltato.cozyou.read.activity.ReadActivity;
import com.caltato.cozyou.testing.AppTest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.common.HttpRequests;
import app.moments.adapter.FeedAdapter;
import app.net.ArticleFeed;
import app.post.tab.PostTab;

/** Video, reading and search (JOBS 9.1, 10.1, 10.3), from the app's screens, against the server. */
public class MediaJobsTest extends AppTest {

    /** A video post as VideoShare/VideoPublish make it, whose page is on the code's fixed host. */
    static String seedVideo(String page) throws Exception {
        // The server's video check turns the page URL into a numeric videoId, and publishing needs
        // that id rather than the URL.
        long videoId = call("video/videoCheck", null, new JSONObject().put("url", page)).getLong("videoId");
        // An image count of 0 with an empty list gives a post made only of text and the video.
        JSONObject data = new JSONObject().put("videoid", videoId).put("content", "看视频").put("imgnum", 0)
                .put("imglist", new JSONArray());
        // The articleid comes back as a string; openVideo compares rows against it in that form.
        return call("video/publish", null, new JSONObject().put("data", data)).getString("articleid");
    }

    /** Post tab → Video tab → the row of this post. */
    static VideoDetailActivity openVideo(MainActivity main, String articleId) {
        // The tab is clicked, but the pager page is set directly rather than tapped; the list may
        // not be built yet, so the search below polls.
        click(main, R.id.main_tab_post);
        ((ViewPager) main.findViewById(R.id.post_tab_pager)).setCurrentItem(PostTab.VIDEO_LIST.index);
        // One-element arrays let the lambda hand back the list and the position, because locals
        // captured by a lambda must be effectively final.
        final ListView[] list = new ListView[1];
        final int[] at = {-1};
        waitUntil(() -> {
            list[0] = main.findViewById(R.id.video_listview);
            // The view, its adapter and its rows can each appear late, so every null check makes
            // this poll return false and retry instead of throwing.
            for (int i = 0; list[0] != null && list[0].getAdapter() != null && i < list[0].getAdapter().getCount(); i++) {
                Object item = list[0].getAdapter().getItem(i);
                // Ad rows are skipped, and the row's article id is compared as text through
                // String.valueOf against the string seedVideo returned.
                if (item instanceof FeedAdapter.FeedItem && !((FeedAdapter.FeedItem) item).isAd
                        && articleId.equals(String.valueOf(((FeedAdapter.FeedItem) item).article.articleId))) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        // at[0] is set only once the poll succeeded; performItemClick with a null view still fires
        // the list's item click listener for that position.
        list[0].performItemClick(null, at[0], 0);
        return follow(VideoDetailActivity.class);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void video_loadsPageThroughServerHost_likeCollectComment() throws Exception {
        MainActivity main = signUp();
        String page = "http://203.0.113.10/video/" + newPhone() + ".html";
        String id = seedVideo(page);
        VideoDetailActivity video = openVideo(main, id);

        // Robolectric's shadow records the last URL handed to the WebView, which must be the
        // rewritten form from HttpRequests.url with the fixed host gone.
        String loaded = shadowOf((WebView) video.findViewById(R.id.web_view)).getLastLoadedUrl();
        assertEquals(HttpRequests.url(page), loaded);
        assertFalse(loaded.contains("203.0.113.10"));

        // Like and collect must each take the on-screen count from 0 to 1 and the server's upnum
        // and collectnum to 1.
        click(video, R.id.layout_like);
        click(video, R.id.layout_collect);
        assertEquals("1", text(video, R.id.video_like_num));
        assertEquals("1", text(video, R.id.video_collect_num));
        JSONObject info = call("articles/info", form("id", id), null);
        assertEquals(1, info.getInt("upnum"));
        assertEquals(1, info.getInt("collectnum"));

        // The panel has to be open before the edit text is tapped; that tap opens a separate input
        // dialog, taken here as the latest dialog.
        click(video, R.id.layout_comment);
        assertEquals(View.VISIBLE, video.findViewById(R.id.comment_pannel).getVisibility());
        click(video, R.id.edit_text);
        Dialog input = ShadowDialog.getLatestDialog();
        ((TextView) input.findViewById(R.id.comment_edit)).setText("拍得好");
        input.findViewById(R.id.comment_send).performClick();
        assertEquals("1", text(video, R.id.video_comment_num));
        // lastid 0 with size 10 asks for the first page, where the only comment sits at index 0.
        JSONObject comments = call("comments/video/list", form("articleid", id, "size", "10", "lastid", "0"), null);
        assertEquals("拍得好", comments.getJSONArray("array").getJSONObject(0).getString("content"));

        // 3.8 from the row: the share card takes the video's text
        ListView videos = main.findViewById(R.id.video_listview);
        // The video just published is expected at the top of the list, so row 0 must be this post.
        assertEquals(id, String.valueOf(((FeedAdapter.FeedItem) videos.getAdapter().getItem(0)).article.articleId));
        // getView builds a detached row for position 0, so its share image can be clicked without
        // the row being on screen.
        videos.getAdapter().getView(0, null, videos).findViewById(R.id.share_image).performClick();
        PostShareActivity share = follow(PostShareActivity.class);
        assertEquals("看视频", ((TextView) share.findViewById(R.id.moment_content)).getText().toString());

        // opened with a link instead of a video: the screen closes
        VideoDetailActivity linked = Robolectric.buildActivity(VideoDetailActivity.class,
                new Intent(app(), VideoDetailActivity.class).setData(Uri.parse(page))).create().get();
        // Given only a data Uri and no post, the detail screen finishes itself during create.
        assertTrue(linked.isFinishing());
    }

    @Test
    public void video_visitorGetsGoRegisterDialogInsteadOfLiking() throws Exception {
        signUp();
        String id = seedVideo("https://video.example.com/" + newPhone());
        // Granted before the register screen starts, so the permission reads as held when the
        // tourist sign-in checks it.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisterActivity register = launch(RegisterActivity.class);
        click(register, R.id.next);   // tourist sign-in
        VideoDetailActivity video = openVideo(follow(MainActivity.class), id);

        click(video, R.id.layout_like);
        // A visitor's like brings up the generic visitor message and leaves the like count at 0.
        AlertDialog goRegister = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(video.getString(R.string.error_visitor_general), shadowOf(goRegister).getMessage().toString());
        assertEquals("0", text(video, R.id.video_like_num));
        // The positive button must start the register screen, which follow confirms.
        goRegister.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        follow(RegisterActivity.class);
    }

    @Test
    public void readColumn_listsPieces_rowOpensArticleAsFromRead() throws Exception {
        MainActivity main = signUp();
        String title = "品读" + newPhone();
        // The server helper publishes the piece directly; the title, made unique with newPhone, is
        // what identifies its row.
        server().publishColumnPiece("专栏", title, "作者", "正文");
        click(main, R.id.main_tab_play);
        click(main, R.id.read_layout);
        ReadActivity read = follow(ReadActivity.class);
        idleFor(50);   // the first page is asked for shortly after start
        ListView list = read.findViewById(R.id.read_listview);
        final int[] at = {-1};
        waitUntil(() -> {
            for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
                Object item = list.getAdapter().getItem(i);
                // Only ArticleFeed.Article items are compared; other item types in the adapter are
                // passed over.
                if (item instanceof ArticleFeed.Article && title.equals(((ArticleFeed.Article) item).articleTitle)) {
                    at[0] = i;
                    return true;
                }
            }
            return false;
        });
        list.performItemClick(null, at[0], 0);
        // Only the started intent is checked, for its target class and extras; the article screen
        // itself is never built.
        Intent detail = waitForStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("isFromRead", false));
        assertEquals(title, ((ArticleFeed.Article) detail.getSerializableExtra("article")).articleTitle);
    }

    @Test
    public void search_emptyQueryAsksForText_queryListsMatches_rowOpensArticle() throws Exception {
        signUp();
        String word = "关键词" + newPhone();
        String id = MatchJobsTest.publish("今天说说" + word, null);
        SearchActivity search = launch(SearchActivity.class);

        // With nothing typed the screen shows a toast and never sets an adapter, so a null adapter
        // shows no search ran.
        click(search, R.id.buttonSearch);   // nothing typed: a hint, no request
        assertEquals("请输入想搜索的关键字", ShadowToast.getTextOfLatestToast());
        ListView list = search.findViewById(R.id.find_listview);
        assertNull(list.getAdapter());

        type(search, R.id.editTextMessage, word);
        click(search, R.id.buttonSearch);
        // Results arrive asynchronously; once any exist, row 0 is expected to be the post
        // containing the unique word.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        ArticleFeed.Article found = (ArticleFeed.Article) list.getAdapter().getItem(0);
        assertEquals(id, found.articleId);
        list.performItemClick(null, 0, 0);
        Intent detail = waitForStartedActivity();
        assertEquals(ArticleDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(id, ((ArticleFeed.Article) detail.getSerializableExtra("article")).articleId);
    }
}
