/*
 * Drives the app's interest-group screens end to end under Robolectric. Users sign up, create
 * groups through the apply form, then check list rows, joining, approval, membership, the post
 * menu, the mixed feed and its paging. The static helpers wrap the usual navigation steps:
 * launching or following the next started activity, typing, clicking and waiting. The tests chain
 * those helpers in the order a user would take. Two kinds of state carry across steps: the
 * LoginSession, whose token both the app and serverCall use, and the server's data, which outlives
 * each user switch within a test. Activity results (the join popup, the article detail) are passed
 * back by hand with receiveResult, because Robolectric does not deliver them between activities
 * itself.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.caltato.cozyou.group.GroupActivity;
import com.caltato.cozyou.group.GroupApplyActivity;
import com.caltato.cozyou.group.GroupApproveActivity;
import com.caltato.cozyou.group.GroupDetailActivity;
import com.caltato.cozyou.group.GroupIntroActivity;
import com.caltato.cozyou.group.GroupMemberActivity;
import com.caltato.cozyou.group.GroupPlazaActivity;
import com.caltato.cozyou.group.adapter.JoinPopActivity;
import com.caltato.cozyou.group.fragment.GroupTabFragment;
import com.caltato.cozyou.group.model.GroupItem;
import com.caltato.cozyou.music.ui.MusicPublishActivity;
import com.caltato.cozyou.music.ui.MusicShareActivity;
import com.caltato.cozyou.testing.AppTest;
import com.caltato.cozyou.video.ui.VideoPublishActivity;
import com.caltato.cozyou.video.ui.VideoShareActivity;
import com.google.gson.Gson;
import com.netease.nim.uikit.common.media.model.GLImage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import app.net.ArticleFeed;
import app.net.LoginSession;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** Interest groups (JOBS.md 11.1–11.12), from sign-up through the app's group screens against the replacement server. */
public class GroupJobsTest extends AppTest {

    // ---- helpers ----

    /** Lays the list out so its rows exist, and returns row i. */
    static View row(RecyclerView list, int i) {
        // The adapter can be filled after the screen opens, so this waits until it holds more than
        // i items; before that, no view holder exists for position i.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > i);
        // Rows get view holders only after a measure and layout pass, which the test forces here
        // at 720 by 6000 px; the tall height lets many rows be bound at once.
        list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(6000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 720, 6000);
        // This returns a holder only for positions that fall inside the laid-out 6000 px window;
        // callers scroll first for rows further down.
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /**
     * The cast assumes the id names a TextView below root.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * String.valueOf turns "no toast yet" into the text "null" instead of failing, and the check
     * also passes at once if the latest toast already shows this text.
     */
    static void waitToast(String text) {
        waitUntil(() -> text.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
    }

    static void press(View v) {
        // Unlike click(), this takes the view itself, so it works on rows and dialog views that
        // have no activity-and-id pair.
        v.performClick();
        idleFor(10);
    }

    /** Settings → 退出登录 (a tap counts only 1 s of wall time after the last one), then the login screen the app opens. */
    static LoginActivity logOut() throws InterruptedException {
        // Launching settings directly skips the Me tab; the exit tap then leads to the login
        // screen, which follow() returns.
        SettingsActivity settings = launch(SettingsActivity.class);
        // Real time, not looper time: the extra millisecond puts the tap just past the one-second
        // window.
        Thread.sleep(1001);
        click(settings, R.id.exit);
        return follow(LoginActivity.class);
    }

    /** Another registered user: log out, then log in on the app's login screen. */
    static void signIn(String phone) throws InterruptedException {
        LoginActivity login = logOut();
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_button);
        Intent next;
        // Login can start other screens before MainActivity, so started intents are discarded
        // until one names MainActivity; each one needs an explicit component, or getComponent() is
        // null.
        do next = waitForStartedActivity(); while (!MainActivity.class.getName().equals(next.getComponent().getClassName()));
    }

    /** GroupActivity's right button → GroupApplyActivity: icon, name, intro, join type, submit. */
    static void createGroup(String name, boolean approval) throws Exception {
        // The group's creator becomes its leader and first member, which later tests rely on for
        // the leader-only controls.
        GroupActivity home = launch(GroupActivity.class);
        click(home, R.id.right);
        GroupApplyActivity apply = follow(GroupApplyActivity.class);
        pickIcon(apply);
        type(apply, R.id.group_name_edit_text, name);
        type(apply, R.id.group_apply_description_edit_text, "一起聊聊喜欢的事情，欢迎加入");
        // Without this tap the form keeps its default join type, which the tests treat as open
        // joining.
        if (approval) click(apply, R.id.group_apply_join_apply);
        click(apply, R.id.next);
        // The form finishes only when the submit succeeds, so this wait also checks that the group
        // was created.
        waitUntil(apply::isFinishing);
    }

    /**
     * Writes an 8x8 black PNG to a temp file and returns it as the picker's choice, so the form
     * has a real file to upload.
     */
    static void pickIcon(GroupApplyActivity apply) throws Exception {
        File png = File.createTempFile("icon", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        click(apply, R.id.icon_image);
        // This needs the icon tap to have started an activity for result; otherwise there is no
        // pending request to answer.
        Intent pick = shadowOf(apply).getNextStartedActivityForResult().intent;
        ArrayList<GLImage> images = new ArrayList<>();
        images.add(new GLImage(png.getPath()));
        // The picked images go back as a list of GLImage under "extra_result_items", with
        // RESULT_OK, which is what the apply screen reads.
        shadowOf(apply).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("extra_result_items", images));
    }

    /** Discover list of GroupActivity → the row of that group → GroupDetailActivity. */
    static GroupDetailActivity openGroup(String name) {
        // The discover list is scanned row by row; row() waits for each index, so the loop ends
        // only when a title matches exactly.
        GroupActivity home = launch(GroupActivity.class);
        RecyclerView find = home.findRecyclerView;
        for (int i = 0; ; i++) {
            View r = row(find, i);
            if (name.equals(text(r, R.id.group_item_title))) {
                press(r);
                return follow(GroupDetailActivity.class);
            }
        }
    }

    /**
     * The detail screen receives its group as Gson JSON in the "item" extra; parsing it back gives
     * the group id that the server calls need.
     */
    static GroupItem item(GroupDetailActivity detail) {
        return new Gson().fromJson(detail.getIntent().getStringExtra("item"), GroupItem.class);
    }

    /** Join button → JoinPopActivity → its result handed back to the detail screen, as the system does. */
    static JoinPopActivity join(GroupDetailActivity detail, String reason) {
        press(detail.joinButton);
        JoinPopActivity pop = follow(JoinPopActivity.class);
        // A null reason skips the field, which open groups hide.
        if (reason != null) type(pop, R.id.join_reason, reason);
        click(pop, R.id.join_submit);
        waitUntil(pop::isFinishing);
        // receiveResult finds the request code through the popup's own launch intent, so the
        // detail screen handles the result code and joinState just as it would from the system.
        shadowOf(detail).receiveResult(pop.getIntent(), shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
        return pop;
    }

    /**
     * The cast assumes the latest dialog is an androidx AlertDialog; tapping its positive button
     * confirms a quit, a removal or a delete.
     */
    static void confirm() {
        Dialog d = ShadowDialog.getLatestDialog();
        ((AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(10);
    }

    /** Test data only: a post published straight to the server with the signed-in user's token. */
    static JSONObject serverCall(String path, JSONObject body) throws Exception {
        // The token comes from whoever is signed in at that moment, so the data is created as that
        // user.
        Request.Builder b = new Request.Builder().url(server().url() + "/v1/" + path)
                .header("Authorization", "Bearer " + LoginSession.getInstance().getToken());
        b.post(RequestBody.create(MediaType.parse("application/json"), body.toString()));
        try (okhttp3.Response resp = new OkHttpClient().newCall(b.build()).execute()) {
            // The whole body is parsed as JSON; try-with-resources closes the response even if
            // parsing throws.
            return new JSONObject(resp.body().string());
        }
    }

    static void seedPosts(String groupId) throws Exception {
        // The server returns an upload target: "url" receives the bytes through PUT, and "objname"
        // names the stored image for the music post below.
        JSONObject url = serverCall("articles/publish/url", new JSONObject().put("format", "jpg")).getJSONObject("data");
        // Three bytes are enough to store an object; the response is only closed, not checked.
        new OkHttpClient().newCall(new Request.Builder().url(url.getString("url"))
                .put(RequestBody.create(MediaType.parse("image/jpeg"), new byte[]{1, 2, 3})).build()).execute().close();
        serverCall("articles/publish", new JSONObject().put("content", "小组里的第一篇文章").put("groupId", groupId));
        serverCall("music/publish", new JSONObject().put("content", "好听的歌").put("groupId", groupId)
                .put("musicid", "http://127.0.0.1/song.mp3").put("imglist", new JSONArray().put(url.getString("objname"))));
        // The video post needs the videoId that videoCheck returns for the link.
        long video = serverCall("video/videoCheck", new JSONObject().put("url", "http://127.0.0.1/v.html"))
                .getJSONObject("data").getLong("videoId");
        serverCall("video/publish", new JSONObject().put("content", "一段视频").put("groupId", groupId).put("videoid", video));
    }

    /** 11.10: an article, a music and a video, each from the group's "+" menu through the publishing screens. */
    static void publishFromMenu(GroupDetailActivity detail) throws Exception {
        // The post menu items appear only after postAdd is tapped, which the visibility check
        // confirms before the article item is used.
        press(detail.postAdd);
        assertEquals(View.VISIBLE, detail.postText.getVisibility());
        press(detail.postText);
        // Article, music and video are published in that order, so the feed test below expects
        // video first, then music, then article.
        PublishActivity article = follow(PublishActivity.class);
        type(article, R.id.et_moment_add_content, "小组里的第一篇文章");
        PublishJobsTest.chooseCategory(article, R.id.cate_1);
        PublishJobsTest.addTag(article, "小组");
        click(article, R.id.next);
        waitUntil(article::isFinishing);

        press(detail.postMusic);
        MusicShareActivity musicShare = follow(MusicShareActivity.class);
        // The music share screen takes the song link in its content field; next then opens the
        // music publish screen for the text and picture.
        type(musicShare, R.id.et_moment_add_content, "http://127.0.0.1/song.mp3");
        click(musicShare, R.id.next);
        MusicPublishActivity music = follow(MusicPublishActivity.class);
        type(music, R.id.et_moment_add_content, "好听的歌");
        PublishJobsTest.pickPhoto(music);
        click(music, R.id.next);
        waitUntil(music::isFinishing);

        press(detail.postVideo);
        VideoShareActivity videoShare = follow(VideoShareActivity.class);
        // The video share screen takes a page link the same way before its publish screen.
        type(videoShare, R.id.et_moment_add_content, "http://127.0.0.1/v.html");
        click(videoShare, R.id.next);
        VideoPublishActivity video = follow(VideoPublishActivity.class);
        type(video, R.id.et_moment_add_content, "一段视频");
        PublishJobsTest.pickPhoto(video);
        click(video, R.id.next);
        waitUntil(video::isFinishing);
    }

    // ---- jobs ----

    /** 11.8 apply rules and creation; 11.1 my groups + discover; 11.2 plaza tabs; 11.6 intro. */
    @Test
    public void applyGroup_thenListedInMineDiscoverAndPlaza() throws Exception {
        String phone = newPhone();
        signUp(phone);
        // The tail of the phone, from index 7 on, keeps the group name unique for each run.
        String name = "读书会" + phone.substring(7);
        GroupActivity home = launch(GroupActivity.class);
        click(home, R.id.right);
        GroupApplyActivity apply = follow(GroupApplyActivity.class);
        // With an empty form, the icon check fails first.
        click(apply, R.id.next);
        waitToast("还没有选择小组图标");
        pickIcon(apply);
        // This name is 16 characters, one over the 1-to-15 limit, while the 11-character intro is
        // valid, so only the name error shows.
        type(apply, R.id.group_name_edit_text, "一二三四五六七八九十一二三四五六");
        type(apply, R.id.group_apply_description_edit_text, "一起读书吧，欢迎大家来");
        click(apply, R.id.next);
        waitToast("小组名称1到15个字");
        type(apply, R.id.group_name_edit_text, name);
        // A 3-character intro is under the 10-character minimum.
        type(apply, R.id.group_apply_description_edit_text, "太短了");
        click(apply, R.id.next);
        waitToast("小组简介10到300个字");
        type(apply, R.id.group_apply_description_edit_text, "一起读书吧，欢迎大家来");
        click(apply, R.id.next);
        waitUntil(apply::isFinishing);
        waitToast(apply.getString(R.string.group_submit_success));

        home = launch(GroupActivity.class);
        // The new group is first in "mine", and the captain mark shows because the creator leads
        // it.
        View mine = row(home.mineRecyclerView, 0);
        assertEquals(name, text(mine, R.id.group_mine_title));
        assertEquals(View.VISIBLE, mine.findViewById(R.id.group_mine_captain).getVisibility());
        GroupDetailActivity detail = openGroup(name);
        assertEquals(name, detail.groupName.getText().toString());
        assertEquals("已加入", detail.joinButton.getText().toString());
        // The count is 1 because only the creator has joined.
        assertEquals("1成员", detail.groupMemberNum.getText().toString());

        click(detail, R.id.group_to_detail);
        GroupIntroActivity intro = follow(GroupIntroActivity.class);
        // The intro shows the leader under the default user name: "用户" plus the same phone tail.
        assertEquals("用户" + phone.substring(7), intro.nameView.getText().toString());
        assertEquals("一起读书吧，欢迎大家来", intro.introView.getText().toString());
        click(intro, R.id.group_intro_exit);
        assertTrue(intro.isFinishing());

        // an expired login: the group lists get replies without a body and say the request failed
        String token = LoginSession.getInstance().getToken();
        // A token the server rejects makes the lists fail; the real token is put back afterwards,
        // so later steps act as this user again.
        LoginSession.getInstance().setToken("expired-token");
        launch(GroupActivity.class);
        waitToast("请求失败，请稍后重试！");
        LoginSession.getInstance().setToken(token);

        // The controller is kept so the same activity can be recreated further down.
        org.robolectric.android.controller.ActivityController<GroupPlazaActivity> plazaRun =
                org.robolectric.Robolectric.buildActivity(GroupPlazaActivity.class).setup();
        GroupPlazaActivity plaza = plazaRun.get();
        assertEquals(10, plaza.tabLayout.getTabCount());
        assertEquals("热门", plaza.tabLayout.getTabAt(0).getText().toString());
        // Selecting tab 1 makes the pager create its fragment, so tabs 0 and 1 both exist.
        plaza.viewPager.setCurrentItem(1, false);
        waitUntil(() -> plaza.getSupportFragmentManager().getFragments().size() >= 2);
        int tabs = 0;
        for (androidx.fragment.app.Fragment f : plaza.getSupportFragmentManager().getFragments()) {
            if (!(f instanceof GroupTabFragment)) continue;
            View first = row(((GroupTabFragment) f).mListView, 0);   // HOT and RECENT both list groups (newest: ours)
            assertNotNull(text(first, R.id.group_item_title));
            tabs++;
        }
        // Exactly two GroupTabFragments exist, so both the hot and the recent lists were checked.
        assertEquals(2, tabs);

        // recreated (rotation, process restore): the framework rebuilds the saved tabs, which list groups again
        GroupPlazaActivity again = plazaRun.recreate().get();
        waitUntil(() -> !again.getSupportFragmentManager().getFragments().isEmpty());
        // The first restored fragment is taken to be a GroupTabFragment, and its list must show a
        // group again.
        assertNotNull(text(row(((GroupTabFragment) again.getSupportFragmentManager().getFragments().get(0)).mListView, 0),
                R.id.group_item_title));
    }

    /** 11.8 the picture store refuses the upload (its URL no longer valid): the spinner stops, the error shows, the screen stays. */
    @Test
    public void applyGroup_aRefusedUploadStopsTheSpinnerAndShowsTheError() throws Exception {
        signUp();
        GroupActivity home = launch(GroupActivity.class);
        click(home, R.id.right);
        GroupApplyActivity apply = follow(GroupApplyActivity.class);
        pickIcon(apply);
        type(apply, R.id.group_name_edit_text, "传不上去");
        type(apply, R.id.group_apply_description_edit_text, "一起聊聊喜欢的事情，欢迎加入");
        // Reflection reaches the server's private "st" state and its "uploads" set, which grows
        // when an upload URL is handed out.
        Field stField = server().getClass().getDeclaredField("st");
        stField.setAccessible(true);
        Object state = stField.get(server());
        Field uploadsField = state.getClass().getDeclaredField("uploads");
        uploadsField.setAccessible(true);
        java.util.Set<?> uploads = (java.util.Set<?>) uploadsField.get(state);
        int before;
        // The set is read under the server object's monitor, as in the loop below.
        synchronized (server()) {
            before = uploads.size();
        }
        apply.findViewById(R.id.next).performClick();   // the upload URL's reply waits on the main looper
        // This polls in real time every 10 ms until the set grows, then removes the entry its
        // iteration yields last, so the app's PUT to that URL is refused.
        while (true) {
            synchronized (server()) {
                if (uploads.size() > before) {
                    Object handedOut = null;
                    for (Object name : uploads) handedOut = name;
                    uploads.remove(handedOut);
                    break;
                }
            }
            Thread.sleep(10);
        }
        // After the failure the error toast shows, the progress view is gone and the form stays
        // open for another try.
        waitToast(apply.getString(R.string.request_exception));
        assertEquals(View.GONE, apply.findViewById(R.id.update_progress).getVisibility());
        assertFalse(apply.isFinishing());
    }

    /** 11.4 join by approval (申请中), 11.9 the leader denies then passes, 11.7 members and the leader's removal, 11.5 the leader cannot quit. */
    @Test
    public void approvalJoin_denyPass_membersAndLeaderActions() throws Exception {
        String leader = newPhone(), member = newPhone();
        signUp(leader);
        String name = "审核组" + leader.substring(7);
        createGroup(name, true);

        logOut();
        signUp(member);
        GroupDetailActivity detail = openGroup(name);
        // An approval group offers "+申请" instead of joining directly.
        assertEquals("+申请", detail.joinButton.getText().toString());
        JoinPopActivity pop = join(detail, "我也喜欢");
        // joinState 2 is the pending state, and the detail button shows "申请中".
        assertEquals(2, shadowOf(pop).getResultIntent().getIntExtra("joinState", 0));
        assertEquals("申请中", detail.joinButton.getText().toString());

        signIn(leader);
        GroupApproveActivity approve = launch(GroupApproveActivity.class);
        RecyclerView list = approve.findViewById(R.id.group_apply_recycler_view);
        View req = row(list, 0);
        assertEquals("用户" + member.substring(7), text(req, R.id.approve_user_name));
        assertEquals("我也喜欢", text(req, R.id.approve_reason));
        // A denial removes the request from the list, so the list empties.
        press(req.findViewById(R.id.approve_deny));
        waitToast("审核成功");
        waitUntil(() -> list.getAdapter().getItemCount() == 0);

        signIn(member);
        detail = openGroup(name);
        // After a denial the member can apply again.
        assertEquals("+申请", detail.joinButton.getText().toString());
        join(detail, "再申请一次");

        signIn(leader);
        approve = launch(GroupApproveActivity.class);
        RecyclerView list2 = approve.findViewById(R.id.group_apply_recycler_view);
        press(row(list2, 0).findViewById(R.id.approve_pass));
        waitToast("审核成功");
        waitUntil(() -> list2.getAdapter().getItemCount() == 0);

        detail = openGroup(name);
        assertEquals("2成员", detail.groupMemberNum.getText().toString());
        // For the leader the join button does not quit; it only shows the toast.
        press(detail.joinButton);
        waitToast("暂不支持解散小组~");
        click(detail, R.id.group_to_member);
        GroupMemberActivity members = follow(GroupMemberActivity.class);
        RecyclerView ml = members.findViewById(R.id.group_member_list);
        waitUntil(() -> ml.getAdapter().getItemCount() == 2);
        View other = null;
        // The remove control must show on the member's row and stay hidden on the leader's own
        // row.
        for (int i = 0; i < 2; i++) {
            View r = row(ml, i);
            boolean isMember = text(r, R.id.member_name).equals("用户" + member.substring(7));
            assertEquals(isMember ? View.VISIBLE : View.GONE, r.findViewById(R.id.member_remove).getVisibility());
            if (isMember) other = r;
        }
        press(other.findViewById(R.id.member_remove));
        confirm();
        waitToast("已移出该成员~");
        // The count is checked right after the toast, without waiting, so the adapter must already
        // have dropped the row.
        assertEquals(1, ml.getAdapter().getItemCount());
    }

    /** 11.4 open join (已加入 at once, post menu shown) and 11.5 quit. */
    @Test
    public void openJoin_thenQuit() throws Exception {
        String leader = newPhone();
        signUp(leader);
        String name = "自由组" + leader.substring(7);
        createGroup(name, false);
        logOut();
        signUp();
        GroupDetailActivity detail = openGroup(name);
        assertEquals("+加入", detail.joinButton.getText().toString());
        // The post menu stays hidden until the user has joined.
        assertEquals(View.GONE, detail.postAdd.getVisibility());
        press(detail.joinButton);
        JoinPopActivity pop = follow(JoinPopActivity.class);
        // An open group shows no reason field in the popup.
        assertEquals(View.GONE, pop.findViewById(R.id.join_reason).getVisibility());
        click(pop, R.id.join_submit);
        waitUntil(pop::isFinishing);
        // The result is passed back by hand, as in join(), so the detail screen updates to joined.
        shadowOf(detail).receiveResult(pop.getIntent(), shadowOf(pop).getResultCode(), shadowOf(pop).getResultIntent());
        assertEquals("已加入", detail.joinButton.getText().toString());
        assertEquals(View.VISIBLE, detail.postAdd.getVisibility());

        // Once joined, the same button asks to confirm the quit, and both the label and the menu
        // revert.
        press(detail.joinButton);
        confirm();
        waitToast("已退出该小组~");
        assertEquals("+加入", detail.joinButton.getText().toString());
        assertEquals(View.GONE, detail.postAdd.getVisibility());
    }

    /** 11.10 posts from the "+" menu, 11.3 mixed feed newest first, 11.11 like/collect each kind, 11.12 the owner features and deletes. */
    @Test
    public void groupFeed_postMenu_likeCollect_featureDelete() throws Exception {
        String leader = newPhone();
        signUp(leader);
        String name = "混合组" + leader.substring(7);
        createGroup(name, false);
        publishFromMenu(openGroup(name));

        GroupDetailActivity detail = openGroup(name);
        RecyclerView feed = detail.mListView;
        // The three posts from the menu, read back in a fresh detail screen.
        waitUntil(() -> feed.getAdapter().getItemCount() == 3);
        int[] kinds = new int[3];
        for (int i = 0; i < 3; i++) kinds[i] = feed.getAdapter().getItemViewType(i);
        // The feed is newest first, so the view types run 3, 2, 1 for video, music and article.
        assertEquals(3, kinds[0]);   // video was published last
        assertEquals(2, kinds[1]);
        assertEquals(1, kinds[2]);

        for (int i = 0; i < 3; i++) {
            View r = row(feed, i);
            press(r.findViewById(R.id.like_image));
            int at = i;
            // row() is called again inside the wait, because the like can rebind the row and
            // replace the view first fetched.
            waitUntil(() -> "1".equals(text(row(feed, at), R.id.like_num)));
            press(row(feed, i).findViewById(R.id.collect_image));
            waitToast("收藏成功！");
            waitUntil(() -> "1".equals(text(row(feed, at), R.id.collect_num)));
        }
        // A second collect on the article undoes it, with its own toast, and the count goes back
        // to 0.
        press(row(feed, 2).findViewById(R.id.collect_image));
        waitToast("已取消收藏！");
        assertEquals("0", text(row(feed, 2), R.id.collect_num));

        // the owner: feature the article (it moves to the top, marked), then delete the music post
        View article = row(feed, 2);
        // The more icon shows because the signed-in user owns these posts.
        assertEquals(View.VISIBLE, article.findViewById(R.id.more_icon).getVisibility());
        press(article.findViewById(R.id.more_icon));
        press(ShadowDialog.getLatestDialog().findViewById(R.id.set_top_area));
        waitToast("加精成功～");
        // Featuring moves the article from index 2 to the top: video, music, article becomes
        // article, video, music.
        assertEquals(1, feed.getAdapter().getItemViewType(0));
        assertEquals(View.VISIBLE, row(feed, 0).findViewById(R.id.top_icon).getVisibility());
        // After the move, index 2 is the music post, which is deleted.
        press(row(feed, 2).findViewById(R.id.more_icon));
        press(ShadowDialog.getLatestDialog().findViewById(R.id.delete_area));
        confirm();
        waitToast("删除成功～");
        assertEquals(2, feed.getAdapter().getItemCount());

        // the server kept both: a fresh load shows the featured article first and no music post
        GroupDetailActivity again = openGroup(name);
        waitUntil(() -> again.mListView.getAdapter().getItemCount() == 2);
        assertEquals(1, again.mListView.getAdapter().getItemViewType(0));
        // A fresh load keeps the featured article first and leaves only the video after it.
        assertEquals(3, again.mListView.getAdapter().getItemViewType(1));
    }

    /** 11.3 an article row opens ArticleDetailActivity; the ArticleFeed.Article it hands back is read by the group screen. */
    @Test
    public void groupFeed_articleDetailRoundTrip() throws Exception {
        signUp();
        // The name's tail comes from a fresh phone number only to make it unique; that number is
        // never signed up.
        String name = "文章组" + newPhone().substring(7);
        createGroup(name, false);
        String groupId = item(openGroup(name)).getGroupId();
        // The article is posted straight to the server, so it is the only row in the group feed.
        serverCall("articles/publish", new JSONObject().put("content", "读后感").put("groupId", groupId));
        GroupDetailActivity detail = openGroup(name);
        press(row(detail.mListView, 0));
        ArticleDetailActivity article = follow(ArticleDetailActivity.class);
        // The row hands over the Article as a Serializable "article" extra, plus its list position
        // 0.
        ArticleFeed.Article sent = (ArticleFeed.Article) article.getIntent().getSerializableExtra("article");
        assertEquals("读后感", sent.content);
        assertEquals(0, article.getIntent().getIntExtra("position", -1));
        // The back key, not finish(), lets the detail screen set the result that the group screen
        // reads.
        article.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(detail).receiveResult(article.getIntent(), shadowOf(article).getResultCode(), shadowOf(article).getResultIntent());
        // The row must still bind after the result, showing the article's comment count of 0.
        assertEquals("0", text(row(detail.mListView, 0), R.id.comment_num));
    }

    /** 11.3 paging by the three last ids: a page of 10, then the rest when the list is scrolled to its end. */
    @Test
    public void groupFeed_pagesByLastIds() throws Exception {
        signUp();
        String name = "分页组" + newPhone().substring(7);
        createGroup(name, false);
        GroupDetailActivity detail = openGroup(name);
        String groupId = item(detail).getGroupId();
        // Twelve articles, "第0篇" to "第11篇", posted in order, so "第11篇" is the newest.
        for (int i = 0; i < 12; i++) serverCall("articles/publish", new JSONObject().put("content", "第" + i + "篇").put("groupId", groupId));
        GroupDetailActivity feedScreen = openGroup(name);
        RecyclerView feed = feedScreen.mListView;
        // The first page holds 10, newest first.
        waitUntil(() -> feed.getAdapter().getItemCount() == 10);
        assertEquals("第11篇", text(row(feed, 0), R.id.moment_content));
        // The list is scrolled to the tenth row, laid out, then moved one pixel, so the scroll
        // listener sees the end and asks for the next page.
        feed.scrollToPosition(9);
        row(feed, 9);
        feed.scrollBy(0, 1);
        waitUntil(() -> feed.getAdapter().getItemCount() == 12);
        // The two older posts are appended, and "第0篇", the oldest, ends up at index 11.
        assertEquals("第0篇", text(row(feed, 11), R.id.moment_content));

        // the last row asked past the end and the server had no more; a pull down still loads the feed afresh
        Field loading = GroupDetailActivity.class.getDeclaredField("loading");
        loading.setAccessible(true);
        waitUntil(() -> {
            try {
                return !loading.getBoolean(feedScreen);
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        // A thirteenth article, newer than all the others.
        serverCall("articles/publish", new JSONObject().put("content", "新的一篇").put("groupId", groupId));
        feed.scrollToPosition(0);
        row(feed, 0);
        FeedsJobsTest.drag(feedScreen.swipeRefreshLayout, 600);
        // The refresh replaces the list with the first page of 10 out of 13, headed by the new
        // post.
        waitUntil(() -> feed.getAdapter().getItemCount() == 10);   // the first page again, newest first
        assertEquals("新的一篇", text(row(feed, 0), R.id.moment_content));
    }
}
