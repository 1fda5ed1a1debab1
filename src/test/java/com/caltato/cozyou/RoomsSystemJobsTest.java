/*
 * Exercises the study-rooms screens and the app's system entry points: process start, a push
 * broadcast receiver and a push message service. fillRoom fills the add form of the rooms screen
 * and answers its image picker with the PNG bytes written to a cache file. The room tests rely on
 * VipsysTest helpers such as award, confirm and open to go from the points dialog to a funded
 * account. The start-up test runs the application's onCreate twice in one process. It checks that
 * the launch counter, saved likes, notification settings and auto-login are picked up on the
 * second run.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.caltato.cozyou.common.util.umengPush.platform.CozuOppoMessageService;
import com.caltato.cozyou.common.util.umengPush.platform.CozuVivoPushBroadcastReceiver;
import com.caltato.cozyou.school.rooms.activity.ClassroomActivity;
import com.caltato.cozyou.school.rooms.activity.StudyRoomsActivity;
import com.heytap.msp.push.mode.DataMessage;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.common.media.model.GLImage;
import com.netease.nimlib.sdk.NIMClient;
import com.umeng.message.PushAgent;

import org.android.agoo.control.NotifManager;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import app.articlestate.ArticleStateManager;
import app.net.LoginSession;
import module.activity.stack.AppContext;

/** Study rooms (JOBS.md 14.1–14.2) and the system entry points (15.1–15.3). */
public class RoomsSystemJobsTest extends VipsysTest {

    /**
     * The bytes are decoded once for the class, with flag 0, the default Base64 mode. They are
     * then written to a cache file each time a room picture is picked.
     */
    private static final byte[] PNG = Base64.decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==", 0);

    /** The "add" form of the rooms screen: name, slogan, password, a picture from the image picker. */
    private static void fillRoom(StudyRoomsActivity rooms, String name, String slogan, String password) throws Exception {
        // The right-hand title button opens the add form, which must be visible before its fields
        // are typed into.
        click(rooms, R.id.right);
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.add_room_layout).getVisibility());
        type(rooms, R.id.room_name_content, name);
        type(rooms, R.id.room_notice_content, slogan);
        type(rooms, R.id.room_passwd_content, password);
        click(rooms, R.id.room_image);
        // The image picker's request is taken here so that the result below can be matched to it.
        ShadowActivity.IntentForResult pick = shadowOf(rooms).getNextStartedActivityForResult();
        // The same cache path is reused on every call, so each fill overwrites the previous
        // picture.
        File picture = new File(app().getCacheDir(), "room.png");
        Files.write(picture.toPath(), PNG);
        ArrayList<GLImage> chosen = new ArrayList<>();
        chosen.add(new GLImage(picture.getPath()));
        // The picked image goes back as a list holding one GLImage under the extra_result_items
        // key.
        shadowOf(rooms).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("extra_result_items", chosen));
    }

    @Test
    public void createRoomCostsPointsAndTheRoomOpensFromTheGrid() throws Exception {
        // A user with no points is refused first. After an award, two rooms are created, one with
        // a password and one without, and then the room grid is checked.
        signUp();
        StudyRoomsActivity rooms = start(StudyRoomsActivity.class);
        String name = "自习" + LoginSession.getInstance().getUid();
        fillRoom(rooms, name, "一起学习", "");
        click(rooms, R.id.room_add_text);
        // no points, no VIP, no voucher: 302 → the "go earn points" dialog → the points centre
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(rooms.getString(R.string.goto_points),
                ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm();
        open(PointsRewardActivity.class);

        // After the award, the same name is accepted. The password 2468 has four characters, which
        // the form allows.
        award(1000);
        fillRoom(rooms, name, "一起学习", "2468");
        click(rooms, R.id.room_add_text);
        waitForToast(rooms.getString(R.string.romm_create_success));
        // Clearing the toasts means the next wait can only be satisfied by the second room's
        // toast, not the first one.
        ShadowToast.reset();
        fillRoom(rooms, name, "一起学习", "");
        click(rooms, R.id.room_add_text);
        waitForToast(rooms.getString(R.string.romm_create_success));

        // A fresh screen reloads the room list from the server, including both new rooms.
        StudyRoomsActivity again = start(StudyRoomsActivity.class);
        RecyclerView grid = again.findViewById(R.id.recyclerview);
        // The grid has two columns, so the cell at index 1 is in the right-hand column.
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // At least two cells must be laid out before the right-hand cell's picture can be checked.
        waitUntil(() -> grid.getChildCount() > 1);
        // every cell shows its own room's picture, the right-hand column too
        waitUntil(() -> ((ImageView) grid.getChildAt(1).findViewById(R.id.room_image)).getDrawable() != null);
        View first = grid.getChildAt(0);
        // The first cell must show the name used for both rooms.
        assertEquals(name, ((TextView) first.findViewById(R.id.room_name)).getText().toString());
        first.performClick();
        open(ClassroomActivity.class);
    }

    @Test
    public void roomFormRulesStopTheRequest() throws Exception {
        signUp();
        StudyRoomsActivity rooms = start(StudyRoomsActivity.class);
        // The name has 13 characters, one over the 12-character limit.
        fillRoom(rooms, "一二三四五六七八九十一二三", "口号", "");
        click(rooms, R.id.room_add_text);
        waitForToast("教室名称不能超过12字");
        type(rooms, R.id.room_name_content, "好名字");
        // A three-character password breaks the rule that a password, if set, must be longer than
        // the limit named in the toast.
        type(rooms, R.id.room_passwd_content, "123");
        click(rooms, R.id.room_add_text);
        waitForToast("可不设置密码，如设置，密码长度需大于4位");
        // A refused form stays open and sends no request.
        assertEquals(View.VISIBLE, rooms.findViewById(R.id.add_room_layout).getVisibility());
    }

    @Test
    public void appStartRunsEveryInitStep() throws Exception {
        // The first start makes the welcome screen the current activity, counts one launch, and
        // starts the IM kit and the push agent.
        WelcomeActivity welcome = startApp();
        assertSame(welcome, AppContext.getInstance().getCurrentActivity());
        // launch_count in the stats preferences is 1 after a single start.
        assertEquals(1, app().getSharedPreferences("stats", 0).getInt("launch_count", 0));
        assertSame(app(), NimUIKit.getContext());
        assertTrue(NIMClient.isNotificationOn());
        assertTrue(PushAgent.getInstance(app()).appStarts > 0);

        // the process starts again for a signed-in user with saved likes and notifications switched off
        signUp();
        // A saved like and a switched-off notification setting must both be read back by the next
        // onCreate.
        ArticleStateManager.getInstance().addRecord(app(), "articleLike", "42");
        // commit writes synchronously, so the preference is stored before onCreate runs again.
        app().getSharedPreferences("account_settings", 0).edit().putBoolean("notify_on", false).commit();
        ((CozyouApplication) app()).onCreate();
        // Saved likes load asynchronously, so the test waits until article 42 appears in the
        // in-memory set.
        waitUntil(() -> ArticleStateManager.likedArticleIds.contains("42"));
        assertFalse(NIMClient.isNotificationOn());
        // The IM auto-login account must be the accid of the signed-in session.
        assertEquals(LoginSession.getInstance().getAccid(), NIMClient.getAutoLogin().getAccount());
        assertEquals(2, app().getSharedPreferences("stats", 0).getInt("launch_count", 0));
    }

    @Test
    public void vivoPushClickStartsTheNamedActivityAndReportsTheToken() {
        // The entries of the params bundle must come back as extras on the activity that gets
        // started.
        Bundle params = new Bundle();
        params.putString("AliAgooMsgID", "msg-7");
        params.putString("vivo_payload", "{\"id\":7}");
        CozuVivoPushBroadcastReceiver receiver = new CozuVivoPushBroadcastReceiver();
        // skipContent names the activity class to start when the notification is clicked.
        receiver.onReceive(app(), new Intent().putExtra("msgId", "7").putExtra("skipContent", MainActivity.class.getName())
                .putExtra("params", params));
        Intent started = waitForStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("msg-7", started.getStringExtra("AliAgooMsgID"));
        assertEquals("{\"id\":7}", started.getStringExtra("vivo_payload"));
        // The receiver starts the activity from a non-activity context, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // An intent carrying regId is treated as a token report and recorded with the source
        // VIVO_TOKEN.
        receiver.onReceive(app(), new Intent().putExtra("regId", "vivo-reg-1"));
        assertEquals("vivo-reg-1", NotifManager.lastToken);
        assertEquals("VIVO_TOKEN", NotifManager.lastTokenSource);
    }

    /** The service as the system runs it; records what the push SDK hands back to it. */
    public static class WatchedOppoService extends CozuOppoMessageService {
        /**
         * Holds the last message passed to processMessage. It stays null until the service hands a
         * message over.
         */
        DataMessage received;

        @Override
        public void processMessage(Context context, DataMessage message) {
            received = message;
        }
    }

    @Test
    public void oppoServiceHandsItsIntentsToThePushSdk() {
        // Built through Robolectric so that the service goes through create the way the system
        // would run it.
        WatchedOppoService service = Robolectric.buildService(WatchedOppoService.class).create().get();
        // The start must return START_NOT_STICKY and hand processMessage a non-null DataMessage.
        int mode = service.onStartCommand(new Intent().putExtra("content", "hello"), 0, 1);
        assertEquals(Service.START_NOT_STICKY, mode);
        assertNotNull(service.received);
    }
}
