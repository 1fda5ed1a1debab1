/*
 * Tests matching: users publish moments and like each other's, either through the app's cards or
 * directly with call(), and each test then checks what the app shows. The checks cover a match
 * screen that opens only on a mutual like, match records, the common and interact lists, match
 * settings with their VIP-only controls, and a failed later page of records that can be pulled
 * again. LoginSession holds the signed-in user, whose token call() uses, so the order of signUp
 * and login calls decides who publishes and who likes.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.caltato.cozyou.common.ui.RangeBar.RangeBar;
import com.caltato.cozyou.match.activity.CommonActivity;
import com.caltato.cozyou.match.activity.InteractActivity;
import com.caltato.cozyou.match.activity.MatchRecordActivity;
import com.caltato.cozyou.testing.AppTest;
import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.avchat.constant.AVChatType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import app.common.HttpRequests;
import app.net.ApiResponse;
import app.net.ArticleFeed;
import app.net.LoginSession;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/** Matching (JOBS 6.1–6.6) and chat / audio call with a match (15.4), from the app's start against the server. */
public class MatchJobsTest extends AppTest {

    /** A call to the server as the signed-in user, through the app's HTTP helper (test set-up only). */
    static JSONObject call(String path, Map<String, String> form, JSONObject json) {
        // The reply is read as soon as postWithTokenSync returns, so this relies on the callback
        // having run before then.
        final ApiResponse[] out = new ApiResponse[1];
        HttpRequests.postWithTokenSync(System.getProperty("cozyou.server") + "/v1/" + path, new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // A transport failure fails the test at once.
                throw new AssertionError(e);
            }

            @Override
            public void onResponse(Call c, Response r) throws IOException {
                out[0] = new ApiResponse(r);
            }
        }, form, json);
        // Any status of 300 or above fails with the server's message; only the "data" part of the
        // reply is returned.
        assertTrue(path + ": " + out[0].message, out[0].statusCode < 300);
        return out[0].data;
    }

    /** Publishes a text moment (in a topic when topicId is not null); returns its articleid. */
    static String publish(String content, String topicId) throws Exception {
        // A plain text moment: channel 0, no images (imgnum 0, imglist holding one empty string)
        // and no tags; the topic fields are added only for a topic.
        JSONObject data = new JSONObject().put("channel", 0).put("summary", "").put("content", content)
                .put("imgnum", 0).put("tagnum", 0).put("imglist", new JSONArray().put("")).put("taglist", new JSONArray());
        if (topicId != null) {
            data.put("topicId", topicId).put("topicTitle", "").put("topicChannel", 0);
        }
        // The fields go under "data", and the reply's articleid is the id that like() and the list
        // checks use.
        return call("articles/publish", null, new JSONObject().put("data", data)).getString("articleid");
    }

    static void like(String articleId) {
        Map<String, String> form = new HashMap<>();
        form.put("articleid", articleId);
        form.put("type", "1");
        call("match/like", form, null);
    }

    /** Signs out (Me tab → settings → exit), then in again as another user; returns the new MainActivity. */
    static MainActivity login(MainActivity current, String phone) {
        // Each tap that could fall within the app's tap window is preceded by allowClick().
        click(current, R.id.main_tab_profile);
        allowClick();
        click(current, R.id.profile_settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        allowClick();
        click(settings, R.id.exit);
        follow(LoginActivity.class);
        return login(phone);
    }

    /** Signs in through the app's LoginActivity; returns the MainActivity it opens. */
    static MainActivity login(String phone) {
        // LoginActivity is launched directly, so this also works when no screen is open.
        LoginActivity login = launch(LoginActivity.class);
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_password, PASSWORD);
        click(login, R.id.login_button);
        return follow(MainActivity.class);
    }

    /** On the Selection tab: waits for the card showing this text, swipes it right (like) and lets the like finish. */
    static void likeCard(MainActivity main, String content) {
        waitUntil(() -> findByText(main.getWindow().getDecorView(), content) != null);
        // Intents already started are drained, so the match check afterwards sees only what the
        // like starts.
        while (shadowOf(app()).getNextStartedActivity() != null) {
            // forget the starts that led here
        }
        click(main, R.id.like);
        // The card's like is awaited by polling until AsyncTask's shared pool has no active and no
        // queued tasks.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitUntil(() -> pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
    }

    static View shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        waitUntil(() -> v.getVisibility() == View.VISIBLE);
        return v;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * The list may fill later, so this waits for the position, then casts the adapter item to an
     * Article.
     */
    static ArticleFeed.Article row(Activity activity, int listId, int position) {
        ListView list = activity.findViewById(listId);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        return (ArticleFeed.Article) list.getAdapter().getItem(position);
    }

    @Test
    public void likeOpensMatchOnlyWhenMutual_thenChatAndAudioCall() throws Exception {
        String phoneA = newPhone();
        signUp(phoneA);
        String accidA = LoginSession.getInstance().getAccid();
        publish("A的瞬间" + phoneA, null);
        // B signs up last, so the accid and name read below are B's.
        MainActivity mainB = signUp();
        String accidB = LoginSession.getInstance().getAccid();
        String nameB = LoginSession.getInstance().getUserName();
        publish("B的瞬间" + nameB, null);

        // 6.6: B likes A's moment first: no match yet, so nothing opens, and matchInfo refuses
        likeCard(mainB, "A的瞬间" + phoneA);
        // B's one-sided like starts nothing.
        assertNull(shadowOf(app()).getNextStartedActivity());
        Intent notMatched = new Intent("cozyou.intent.action.startMatch").putExtra("targetAccid", accidA);
        // Opening the match screen by hand for a pair that is not matched shows the error view and
        // the toast.
        MatchActivity refused = Robolectric.buildActivity(MatchActivity.class, notMatched).setup().get();
        shown(refused, R.id.errorView);
        assertEquals("你们还没有匹配", ShadowToast.getTextOfLatestToast());

        // 6.2: A likes B's moment: mutual, the server answers with B's accid and the app opens the match screen
        MainActivity mainA = login(mainB, phoneA);
        likeCard(mainA, "B的瞬间" + nameB);
        // A's like of B's moment is now mutual, so the app starts the match intent for B's accid.
        Intent start = waitForStartedActivity();
        assertEquals("cozyou.intent.action.startMatch", start.getAction());
        assertEquals(accidB, start.getStringExtra("targetAccid"));
        // The action intent must resolve to MatchActivity through the manifest, since it names no
        // component.
        assertEquals(MatchActivity.class.getName(),
                app().getPackageManager().resolveActivity(start, 0).activityInfo.name);
        MatchActivity match = Robolectric.buildActivity(MatchActivity.class, start).setup().get();
        shown(match, R.id.scroll_view);
        assertEquals(nameB, text(match, R.id.friend_name));
        // The interact count is 2, one like each way; the common count is 0 because neither liked
        // a shared third post.
        assertEquals("2", text(match, R.id.interact_num));
        assertEquals("0", text(match, R.id.common_num));
        assertTrue(text(match, R.id.match_score).matches("\\d+%"));
        assertEquals("B的瞬间" + nameB, text(match, R.id.moment_content));

        // 15.4: chat and audio call go to the NetEase stand-ins for B's account
        click(match, R.id.message_image);
        assertEquals(accidB, NimUIKit.lastP2PSession);
        click(match, R.id.call_image);
        assertEquals(accidB, AVChatKit.lastCallAccount);
        assertEquals(AVChatType.AUDIO.getValue(), AVChatKit.lastCallType);
    }

    @Test
    public void matchRecordRowsReopenMatchWithCommonAndInteractLists() throws Exception {
        // Sequence: C posts c; A posts a and likes c; B posts b and likes c and a; A then likes b.
        // That makes A and B mutual, with c liked by both.
        MainActivity main = signUp();   // C
        String c = publish("C的瞬间", null);
        String phoneA = newPhone();
        main = signUp(phoneA);
        String a = publish("A的瞬间", null);
        like(c);
        main = signUp();
        String accidB = LoginSession.getInstance().getAccid();
        String uidB = LoginSession.getInstance().getUid();
        String nameB = LoginSession.getInstance().getUserName();
        String b = publish("B的瞬间", null);
        like(c);
        like(a);
        main = login(main, phoneA);
        like(b);

        // 6.5: Me tab → match records; the row of B reopens the match, B's zone and the chat
        click(main, R.id.main_tab_profile);
        click(main, R.id.profile_match);
        MatchRecordActivity records = follow(MatchRecordActivity.class);
        ListView list = records.findViewById(R.id.match_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        // getView builds the row directly from the adapter, without a layout pass.
        View rowView = list.getAdapter().getView(0, null, list);
        assertEquals(nameB, ((TextView) rowView.findViewById(R.id.user_name)).getText().toString());
        rowView.findViewById(R.id.zone_button).performClick();
        Intent zone = waitForStartedActivity();
        assertEquals(UserZoneActivity.class.getName(), zone.getComponent().getClassName());
        assertEquals(uidB, zone.getStringExtra("USERID"));
        rowView.findViewById(R.id.chat_button).performClick();
        assertEquals(accidB, NimUIKit.lastP2PSession);
        rowView.findViewById(R.id.match_button).performClick();
        Intent start = waitForStartedActivity();
        assertEquals(accidB, start.getStringExtra("targetAccid"));
        MatchActivity match = Robolectric.buildActivity(MatchActivity.class, start).setup().get();
        shown(match, R.id.scroll_view);
        // One common article, c, liked by both A and B.
        assertEquals("1", text(match, R.id.common_num));

        // 6.3: the articles both liked
        click(match, R.id.common_num);
        CommonActivity common = follow(CommonActivity.class);
        assertEquals(c, row(common, R.id.collect_listview, 0).articleId);

        // 6.4: the two interact tabs: B liked my A (type 2), I liked B's B (type 1)
        click(match, R.id.interact_num);
        InteractActivity interact = follow(InteractActivity.class);
        // Seen by A, a is A's post that B liked, and b is B's post that A liked.
        assertEquals(a, row(interact, R.id.collect_listview, 0).articleId);
        assertEquals(b, row(interact, R.id.friend_collect_listview, 0).articleId);

        // the slip: InteractActivity.start() hands the account over as the extra onCreate reads
        InteractActivity.start(match, accidB);
        InteractActivity started = follow(InteractActivity.class);
        assertEquals(accidB, started.targetAccid);
    }

    @Test
    public void matchSettingsLoadSave_vipOnlyControlsStayGated() throws IOException {
        MainActivity main = signUp();
        click(main, R.id.main_tab_profile);
        click(main, R.id.profile_settings);
        SettingsActivity settings = follow(SettingsActivity.class);
        allowClick();
        click(settings, R.id.match_setting);
        MatchSettingActivity screen = follow(MatchSettingActivity.class);
        // Settings have loaded once the third target-sex option shows as checked.
        waitUntil(() -> ((RadioButton) screen.findViewById(R.id.target_sex_rb_3)).isChecked());

        // non-VIP: offline match, high threshold and a constellation open the "go VIP" dialog and stay off
        click(screen, R.id.offline_switch);
        // The switch stays off and a VIP dialog opens; its positive button leads to the VIP
        // center.
        assertFalse(((CompoundButton) screen.findViewById(R.id.offline_switch)).isChecked());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(screen.getString(R.string.only_vip_tip), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(VipCenterActivity.class.getName(), waitForStartedActivity().getComponent().getClassName());
        click(screen, R.id.star_rb_5);
        assertFalse(((CompoundButton) screen.findViewById(R.id.star_rb_5)).isChecked());
        // the age range is pinned to 14–40
        RangeBar ages = screen.findViewById(R.id.age_rangebar);
        // Any change is refused: the range snaps back to 14 and 40, and the VIP toast shows.
        ages.setValues(20, 30);
        assertEquals(14f, ages.leftValue, 0f);
        assertEquals(40f, ages.rightValue, 0f);
        assertEquals(screen.getString(R.string.only_vip_tip), ShadowToast.getTextOfLatestToast());

        // target sex and auto-call are saved and load again
        click(screen, R.id.target_sex_rb_1);
        ((CompoundButton) screen.findViewById(R.id.msg_switch)).setChecked(true);
        click(screen, R.id.next);
        waitUntil(() -> "设置成功".equals(ShadowToast.getTextOfLatestToast()));
        // A new screen loading the saved settings shows the chosen sex and the message switch
        // still on.
        MatchSettingActivity again = launch(MatchSettingActivity.class);
        waitUntil(() -> ((RadioButton) again.findViewById(R.id.target_sex_rb_1)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.msg_switch)).isChecked());
        // On the server the threshold stays "default" and no constellation is saved, so the
        // refused choices never reached it.
        JSONObject saved = call("user/userGetInfo", null, null);
        assertEquals("default", saved.optString("matchThreshold"));
        assertEquals(0, saved.optInt("constellationListNum"));
    }

    /** A record list of 10 rows: a later page asked for while the network is down fails; once it is back, the next pull loads it. */
    static void pullAgainAfterAFailedPage(ListView list) throws IOException {
        // Footer views are left out of the count, so the list must hold exactly 10 records.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() - list.getFooterViewsCount() == 10);
        networkDown();
        // A drag of -4000 pulls the list to its end, which asks for the next page; with the
        // network down, that request fails with the error toast.
        FeedsJobsTest.drag(list, -4000);
        idleFor(2000);
        GroupJobsTest.waitToast(app().getString(R.string.request_exception));
        // server() is called again before the second pull, and that pull must then add the
        // eleventh record.
        server();
        FeedsJobsTest.drag(list, -4000);
        idleFor(2000);
        waitUntil(() -> list.getAdapter().getCount() - list.getFooterViewsCount() == 11);
    }

    @Test
    public void matchRecords_aFailedLaterPageCanBePulledAgain() throws Exception {
        signUp();
        String mine = publish("等你来匹配", null);
        for (int i = 0; i < 11; i++) {
            FeedsJobsTest.Author a = FeedsJobsTest.seedAuthor();
            FeedsJobsTest.raw("match/like", a.token, FeedsJobsTest.form("articleid", mine, "type", "1"), null);
            like(FeedsJobsTest.publish(a.token, "匹配" + i, null));
        }
        pullAgainAfterAFailedPage(launch(MatchRecordActivity.class).findViewById(R.id.match_list));
    }
}
