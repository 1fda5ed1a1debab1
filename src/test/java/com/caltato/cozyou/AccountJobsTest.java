/*
 * Drives the account screens end to end under Robolectric, using helpers inherited from AppTest,
 * and checks both what the screens do and the LoginSession left behind. Requests are answered
 * asynchronously, so most checks wait with waitUntil or follow instead of asserting at once. Many
 * tests first create an account with signUp or a filled register form, then log out through
 * settings to reach the login screen. Several tests reload LoginSession from preferences before
 * asserting so they see the stored state.
 */
package com.caltato.cozyou;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.caltato.cozyou.testing.AppTest;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import app.net.LoginSession;
import app.update.AppUpdater;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/** JOBS.md 1.1–1.17: start, account and settings, from the app's start against the replacement server. */
public class AccountJobsTest extends AppTest {

    /**
     * Reads the text from the app's resources so expected messages follow the strings the app
     * actually shows.
     */
    private static String str(int id) {
        return app().getString(id);
    }

    private static SettingsActivity openSettings() {
        SettingsActivity settings = launch(SettingsActivity.class);
        allowClick(); // Settings ignores a tap within 1 s of the last one (AppUtils.isFastClick)
        return settings;
    }

    /**
     * Taps the exit row in settings and returns the login screen that logging out opens. Several
     * tests use it to reach a logged-out LoginActivity for an account they just made.
     */
    private static LoginActivity logOutThroughSettings() {
        click(openSettings(), R.id.exit);
        return follow(LoginActivity.class);
    }

    /**
     * Only starts the login; LoginTask answers later, so callers wait for the next screen or a
     * toast.
     */
    private static void logIn(LoginActivity login, String phone, String password) {
        type(login, R.id.login_phone, phone);
        type(login, R.id.login_password, password);
        click(login, R.id.login_button);
    }

    // 1.1 ---------------------------------------------------------------------------------------------------------

    @Test
    public void splash_refusingThePrivacyDialogLeavesTheApp() {
        WelcomeActivity welcome = startApp();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The refuse button is found by its label inside the privacy dialog's window.
        findByText(dialog.getWindow().getDecorView(), "退出").performClick();
        assertTrue(welcome.isFinishing());
        // The first-run flag stays TRUE, so refusing does not count as having started the app.
        assertEquals(Boolean.TRUE, LoginSession.getInstance().getFresh());
    }

    @Test
    public void splash_signedInWithProfileGoesToMainWithoutAnAd() throws IOException {
        signUp();
        WelcomeActivity welcome = startApp();
        // Passes when no dialog was shown at all or when the latest one is not showing.
        assertFalse("no privacy dialog when signed in", ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        follow(MainActivity.class);
        assertTrue(welcome.isFinishing());
        assertEquals(android.view.View.GONE, welcome.findViewById(R.id.ad_view).getVisibility());
    }

    @Test
    public void splash_signedInWithoutProfileGoesToSettag() throws IOException {
        RegisterActivity register = fillRegisterForm(newPhone());
        click(register, R.id.sign_up_button);
        follow(SettagActivity.class);
        // A later start from the splash still lands on Settag, because this account has no profile
        // yet.
        startApp();
        follow(SettagActivity.class);
    }

    @Test
    public void splash_notSignedInAfterTheFirstRunGoesToRegister() {
        startApp();
        findByText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "同意").performClick();
        // 3000 ms covers the splash delay; on the first run, after agreeing, the app goes to the
        // guide.
        idleFor(3000);
        follow(GuideActivity.class);

        // The second start is no longer a first run, and without a session it goes to register.
        startApp();
        idleFor(3000);
        follow(RegisterActivity.class);

        // leaving with back before the splash delay is over opens nothing afterwards
        while (shadowOf(app()).getNextStartedActivity() != null) { }
        ActivityController<WelcomeActivity> left = Robolectric.buildActivity(WelcomeActivity.class).setup();
        left.get().onBackPressed();
        // The activity is paused, stopped and destroyed before the delay ends; the 3000 ms idle
        // then gives any pending start a chance to run.
        left.pause().stop().destroy();
        idleFor(3000);
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    // 1.2 ---------------------------------------------------------------------------------------------------------

    @Test
    public void guide_sevenPagesThenRegister() {
        GuideActivity guide = launch(GuideActivity.class);
        // Six taps stay inside the guide and the seventh opens register: seven pages in all.
        for (int i = 0; i < 6; i++) {
            guide.onClick(guide.findViewById(R.id.watch_image_view));
        }
        assertNull(shadowOf(app()).getNextStartedActivity());
        guide.onClick(guide.findViewById(R.id.watch_image_view));
        follow(RegisterActivity.class);
        assertTrue(guide.isFinishing());
    }

    // 1.3 ---------------------------------------------------------------------------------------------------------

    @Test
    public void register_withSmsCodeSignsInAndOpensSettag() throws IOException {
        String phone = newPhone();
        RegisterActivity register = fillRegisterForm(phone);
        assertEquals(str(R.string.sendcode_success), waitForToast());
        // After 2000 ms the code button shows a countdown ending in "s" and cannot be tapped.
        idleFor(2000);
        TextView getCode = register.findViewById(R.id.getcode);
        assertTrue(getCode.getText().toString().endsWith("s"));
        assertFalse(getCode.isClickable());

        click(register, R.id.sign_up_button);
        follow(SettagActivity.class);
        LoginSession session = LoginSession.getInstance();
        assertNotNull(session.getToken());
        assertNotNull(session.getAccid());
        assertTrue(session.isLoggedIn());
        // Logged in but not yet data-loaded, because the profile is set on the Settag screen.
        assertFalse(session.isDataLoaded());
    }

    @Test
    public void register_wrongCodeToastsTheServersMessage() throws IOException {
        RegisterActivity register = fillRegisterForm(newPhone());
        String code = ((TextView) register.findViewById(R.id.vericode)).getText().toString();
        // Always types a code different from the one in the field: 111111 when it holds 000000,
        // otherwise 000000.
        type(register, R.id.vericode, code.equals("000000") ? "111111" : "000000");
        click(register, R.id.sign_up_button);
        // The server's reply arrives later, so the test waits for the toast instead of asserting
        // at once.
        waitUntil(() -> ShadowToast.showedToast("验证码错误"));
        assertFalse(LoginSession.getInstance().isLoggedIn());
    }

    // 1.4 ---------------------------------------------------------------------------------------------------------

    @Test
    public void touristLogin_opensMainAsVisitorWhoseWriteActionsAskToRegister() {
        // With the permission already granted, the tourist login needs no prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        RegisterActivity register = launch(RegisterActivity.class);
        click(register, R.id.next);
        MainActivity main = follow(MainActivity.class);
        assertTrue(LoginSession.getInstance().isVisitor());
        assertEquals("过客", LoginSession.getInstance().getUserName());

        click(main, R.id.main_tab_profile);
        main.findViewById(R.id.profile_settings).performClick();
        // A visitor opening settings gets a dialog instead, and its positive button leads to
        // register.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull("go-register dialog", dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        follow(RegisterActivity.class);
    }

    @Test
    public void touristLogin_aDeniedPermissionIsNotAskedForAgainAtOnce() {
        RegisterActivity register = launch(RegisterActivity.class);
        click(register, R.id.next);
        // Without the grant, tapping next asks for READ_PHONE_STATE first.
        org.robolectric.shadows.ShadowActivity.PermissionsRequest asked = shadowOf(register).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_PHONE_STATE, asked.requestedPermissions[0]);
        // A rationale flag of true makes the denial look temporary rather than permanent.
        shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, true);
        try {   // denied once, not for ever: the reason is shown and the next tap asks again
            // -1 is PackageManager.PERMISSION_DENIED.
            register.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[] {-1});
            // The main looper is idled so the toast posted by the result handler is shown before
            // the asserts run.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals("游客登录需要您的授权", ShadowToast.getTextOfLatestToast());
            assertTrue(register.getSupportFragmentManager().getFragments().stream()
                    .noneMatch(f -> f instanceof androidx.fragment.app.DialogFragment));   // no rationale dialog asking again
        } finally {
            // Reset in finally so the flag does not carry over into later tests if an assert
            // fails.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE, false);
        }
    }

    // 1.5 ---------------------------------------------------------------------------------------------------------

    @Test
    public void login_withPhoneAndPasswordOpensMain() throws Exception {
        String phone = newPhone();
        signUp(phone);
        LoginActivity login = logOutThroughSettings();
        logIn(login, phone, PASSWORD);
        follow(MainActivity.class);
        LoginSession session = LoginSession.getInstance();
        assertTrue(session.isLoggedIn());
        assertTrue(session.isDataLoaded());
        // The default name is 用户 plus the phone from index 7 on: for an 11-digit number, its last
        // four digits.
        assertEquals("用户" + phone.substring(7), session.getUserName());
        assertEquals("3", session.getStar());

        // turned, the main screen is made again from its saved state: one tab page shows, not two
        ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        // Pending background work finishes before the recreate, so the count below sees the
        // settled fragments.
        drainBackgroundWork();
        MainActivity turned = shown.recreate().get();
        // Counts the visible fragments in main_container after recreate; a second copy restored
        // from saved state would make the count 2.
        assertEquals(1, turned.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f.getId() == R.id.main_container && !f.isHidden()).count());
    }

    @Test
    public void login_wrongPasswordToastsTheServersMessage() throws IOException {
        String phone = newPhone();
        signUp(phone);
        LoginActivity login = logOutThroughSettings();
        logIn(login, phone, "wrong-password");
        waitUntil(() -> ShadowToast.showedToast("手机号或密码错误"));
        // A refused login keeps the login screen open.
        assertFalse(login.isFinishing());
        // The session is reloaded from preferences so the assert sees what was stored, not only
        // the in-memory session.
        LoginSession.getInstance().loadFromPrefs();
        assertFalse(LoginSession.getInstance().isLoggedIn());
    }

    // 1.6 ---------------------------------------------------------------------------------------------------------

    @Test
    public void resetPassword_fromTheLoginScreenLogsInWithTheNewPassword() throws IOException {
        String phone = newPhone();
        signUp(phone);
        LoginActivity login = logOutThroughSettings();
        click(login, R.id.forget_password);
        ResetActivity reset = follow(ResetActivity.class);
        type(reset, R.id.register_phone, phone);
        type(reset, R.id.register_password, "newpass123");
        click(reset, R.id.getcode);
        // The code is taken from smsCode for this number.
        type(reset, R.id.vericode, smsCode(phone));
        click(reset, R.id.sign_up_button);
        follow(MainActivity.class);
        assertTrue(LoginSession.getInstance().isDataLoaded());

        LoginActivity again = logOutThroughSettings();
        // The old password is now refused.
        logIn(again, phone, PASSWORD);
        waitUntil(() -> ShadowToast.showedToast("手机号或密码错误"));
        // The same screen can try again because a finished LoginTask clears
        // LoginActivity.loginTask before its toast is shown.
        logIn(again, phone, "newpass123");
        follow(MainActivity.class);
    }

    // 1.7 ---------------------------------------------------------------------------------------------------------

    @Test
    public void firstProfile_rulesThenMain() throws IOException {
        RegisterActivity register = fillRegisterForm(newPhone());
        click(register, R.id.sign_up_button);
        SettagActivity settag = follow(SettagActivity.class);

        type(settag, R.id.register_name, "小红");
        type(settag, R.id.register_year, "1999");
        // Name and year alone fail on the gender check first.
        click(settag, R.id.next);
        assertEquals(str(R.string.error_invalid_gender), ShadowToast.getTextOfLatestToast());

        // With a gender chosen, a name containing & fails the name rule.
        type(settag, R.id.register_name, "a&b");
        click(settag, R.id.sex_rb_1);
        click(settag, R.id.next);
        assertEquals(str(R.string.error_invalid_name), ShadowToast.getTextOfLatestToast());

        type(settag, R.id.register_name, "小明");
        // 1899 fails the year rule, and none of the three refusals opens a screen.
        type(settag, R.id.register_year, "1899");
        click(settag, R.id.next);
        assertEquals(str(R.string.error_invalid_year), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app()).getNextStartedActivity());

        type(settag, R.id.register_year, "2000");
        click(settag, R.id.star_rb_12);
        click(settag, R.id.next);
        follow(MainActivity.class);
        LoginSession session = LoginSession.getInstance();
        assertTrue(session.isDataLoaded());
        assertEquals("小明", session.getUserName());
        assertEquals("2000", session.getYear());
        // sex_rb_1 is stored as "M" and star_rb_12 as "12".
        assertEquals("M", session.getSex());
        assertEquals("12", session.getStar());
    }

    // 1.8 ---------------------------------------------------------------------------------------------------------

    @Test
    public void editProfile_fromSettingsSavesAndReturnsToMain() throws IOException {
        String phone = newPhone();
        signUp(phone);
        click(openSettings(), R.id.profile);
        ProfileActivity profile = follow(ProfileActivity.class);
        // The profile form starts with the default name given at registration.
        assertEquals("用户" + phone.substring(7), ((TextView) profile.findViewById(R.id.register_name)).getText().toString());
        type(profile, R.id.register_name, "新名字");
        type(profile, R.id.register_year, "1990");
        click(profile, R.id.next);
        follow(MainActivity.class);
        assertEquals("新名字", LoginSession.getInstance().getUserName());
        assertEquals("1990", LoginSession.getInstance().getYear());

        // kept by the server: a new login brings the edited profile back
        logIn(logOutThroughSettings(), phone, PASSWORD);
        follow(MainActivity.class);
        assertEquals("新名字", LoginSession.getInstance().getUserName());
    }

    // 1.9 ---------------------------------------------------------------------------------------------------------

    @Test
    public void chooseAvatar_fromSettingsUpdatesTheSession() throws IOException {
        signUp();
        click(openSettings(), R.id.avatar);
        SetAvatarActivity setAvatar = follow(SetAvatarActivity.class);
        RecyclerView list = setAvatar.findViewById(R.id.recycler_view);
        // Measure and layout with a 1080×1920 frame so the RecyclerView binds view holders that
        // can be clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        assertEquals(12, list.getAdapter().getItemCount());
        list.findViewHolderForAdapterPosition(5).itemView.performClick();
        click(setAvatar, R.id.next);
        waitUntil(setAvatar::isFinishing);
        // Adapter position 5 becomes avatar id 6, so ids count from 1.
        assertEquals(6, LoginSession.getInstance().getAvatarId());
    }

    // 1.10 --------------------------------------------------------------------------------------------------------

    @Test
    public void settingsMenu_opensEachScreen() throws IOException {
        signUp();
        SettingsActivity settings = openSettings();
        int[] rows = {R.id.avatar, R.id.profile, R.id.match_setting, R.id.suggestion, R.id.about};
        Class<?>[] screens = {SetAvatarActivity.class, ProfileActivity.class, MatchSettingActivity.class,
                SuggestionActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            click(settings, rows[i]);
            // Each row must start the screen at the same index in screens.
            Intent started = waitForStartedActivity();
            assertEquals(screens[i].getName(), started.getComponent().getClassName());
            // Re-armed after each row because settings ignores a second tap within 1 s.
            allowClick();
        }
    }

    // 1.11 --------------------------------------------------------------------------------------------------------

    @Test
    public void logout_clearsTheSessionAndOpensLogin() throws IOException {
        signUp();
        logOutThroughSettings();
        LoginSession session = LoginSession.getInstance();
        session.loadFromPrefs();
        assertFalse(session.isLoggedIn());
        // Reloaded from preferences, the session has neither a login nor a token.
        assertNull(session.getToken());
    }

    // 1.12 --------------------------------------------------------------------------------------------------------

    @Test
    public void deleteAccount_afterConfirmLogsOutAndTheAccountIsGone() throws IOException {
        String phone = newPhone();
        signUp(phone);
        click(openSettings(), R.id.unregister);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming opens the login screen, and the success toast may appear later.
        LoginActivity login = follow(LoginActivity.class);
        waitUntil(() -> ShadowToast.showedToast(str(R.string.unregister_success)));
        LoginSession.getInstance().loadFromPrefs();
        assertFalse(LoginSession.getInstance().isLoggedIn());

        // The deleted account's number and password are then refused, just like a wrong password.
        logIn(login, phone, PASSWORD);
        waitUntil(() -> ShadowToast.showedToast("手机号或密码错误"));
    }

    // 1.13 --------------------------------------------------------------------------------------------------------

    @Test
    public void feedback_tooShortIsRefusedElseSentAndBackToMain() throws IOException {
        signUp();
        click(openSettings(), R.id.suggestion);
        SuggestionActivity suggestion = follow(SuggestionActivity.class);
        type(suggestion, R.id.et_moment_add_content, "太短");
        click(suggestion, R.id.next);
        // A two-character text is under the five-character minimum and is refused.
        assertEquals("请输入5个以上的字符", ShadowToast.getTextOfLatestToast());

        type(suggestion, R.id.et_moment_add_content, "希望增加夜间模式");
        click(suggestion, R.id.next);
        follow(MainActivity.class);
        assertTrue(ShadowToast.showedToast(str(R.string.advise_success)));
    }

    // 1.14 --------------------------------------------------------------------------------------------------------

    private static WebView webViewOf(android.app.Activity activity) {
        // Takes the first child of web_frame as the page's WebView.
        return (WebView) ((FrameLayout) activity.findViewById(R.id.web_frame)).getChildAt(0);
    }

    private static String fetch(String url) throws IOException {
        // A fresh client without the app's URL rewriting; try-with-resources closes the response
        // after the body is read.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            assertEquals(200, response.code());
            return response.body().string();
        }
    }

    @Test
    public void aboutAgreementsAndPrivacyPagesLoadFromTheServer() throws IOException {
        String server = server().url();
        AboutActivity about = launch(AboutActivity.class);
        String aboutUrl = shadowOf(webViewOf(about)).getLastLoadedUrl();
        // The about page is loaded from the configured server, not a fixed host, and must return
        // real HTML.
        assertEquals(server + "/aboutus.html", aboutUrl);
        assertTrue(fetch(aboutUrl).contains("<html"));

        RegisterActivity register = launch(RegisterActivity.class);
        click(register, R.id.agreements_text);
        AgreementsActivity agreements = follow(AgreementsActivity.class);
        assertEquals(server + "/agreements.html", shadowOf(webViewOf(agreements)).getLastLoadedUrl());

        // The register screen is still alive and opens the privacy page in another
        // AgreementsActivity.
        click(register, R.id.privacy_text);
        AgreementsActivity privacy = follow(AgreementsActivity.class);
        String privacyUrl = shadowOf(webViewOf(privacy)).getLastLoadedUrl();
        assertEquals(server + "/privacy.html", privacyUrl);
        assertTrue(fetch(privacyUrl).contains("<html"));
    }

    // 1.15 --------------------------------------------------------------------------------------------------------

    @Test
    public void notificationSetting_showsTheSystemStateAndOpensItsSettings() {
        NotificationSettingActivity screen = launch(NotificationSettingActivity.class);
        SwitchCompat sw = screen.findViewById(R.id.msg_switch);
        // The switch mirrors the system setting at launch.
        assertEquals(NotificationManagerCompat.from(app()).areNotificationsEnabled(), sw.isChecked());
        sw.performClick();
        Intent started = waitForStartedActivity();
        // Tapping opens the system notification settings for this package, which is named by the
        // APP_PACKAGE extra.
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", started.getAction());
        assertEquals(app().getPackageName(), started.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    // 1.16 --------------------------------------------------------------------------------------------------------

    @Test
    public void updateCheck_newerVersionDownloadsAndOpensTheInstaller() throws IOException {
        // Publishes version 31, named 1.2.6, with a three-byte package; that byte count is checked
        // against the saved file at the end.
        server().publishVersion(31, "1.2.6", "修复若干问题", true, new byte[]{1, 2, 3});
        AboutActivity host = launch(AboutActivity.class);
        AppUpdater updater = new AppUpdater(host);
        updater.checkUpdate();
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本 ：1.2.6", shadowOf(dialog).getTitle().toString());
        assertEquals("修复若干问题", shadowOf(dialog).getMessage().toString());

        // Allows package installs so the flow can go on to the installer.
        shadowOf(app().getPackageManager()).setCanRequestPackageInstalls(true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> shadowOf(host).getLastRequestedPermission() != null);   // the app asks for storage
        shadowOf(app()).clearNextStartedActivities();   // the system's permission screen
        String[] storage = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        shadowOf(app()).grantPermissions(storage);   // the user allows it
        // Request code 1 with results {0, 0}, both PERMISSION_GRANTED, resumes the download.
        updater.onRequestPermissionsResult(1, storage, new int[]{0, 0});
        Intent install = waitForStartedActivity();
        // Exactly one progress dialog titled 正在更新，请稍候 was shown during the download.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog
                && "正在更新，请稍候".contentEquals(shadowOf((AlertDialog) d).getTitle())).count());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.caltato.cozyou.fileProvider", install.getData().getAuthority());
        // The installer gets a FileProvider content URI for the saved package path.
        assertEquals("/app/app-debug.apk", install.getData().getPath());
        // 3 bytes, the size of the published package.
        assertEquals(3, new File(AppUpdater.getCacheDirPath(app()) + "/app/app-debug.apk").length());
    }

    @Test
    public void updateCheck_sameVersionShowsNothing() throws IOException, InterruptedException {
        server().publishVersion(30, "1.2.5", "当前版本", true, new byte[]{1});
        AboutActivity host = launch(AboutActivity.class);
        AppUpdater updater = new AppUpdater(host);
        // Fetching version.json first shows that the server answers, so a missing dialog is not
        // caused by a failed request.
        assertNotNull(updater.fetchText(server().url() + "/version.json"));
        updater.checkUpdate();
        // An absence cannot be awaited, so the test polls for about 1 s (50 times 20 ms), idling
        // the main looper each time, before checking that no dialog appeared.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(20);
            idleFor(0);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    // 1.17 --------------------------------------------------------------------------------------------------------

    @Test
    public void anHttp401OpensLoginWithTokenValid() throws IOException {
        signUp();
        // Replaces the token with one the server rejects, so the next authorised request gets HTTP
        // 401.
        LoginSession.getInstance().setToken("expired-token");
        click(openSettings(), R.id.suggestion);
        SuggestionActivity suggestion = follow(SuggestionActivity.class);
        type(suggestion, R.id.et_moment_add_content, "这条建议会遇到过期的登录");
        click(suggestion, R.id.next);
        LoginActivity login = follow(LoginActivity.class);
        assertEquals("401", login.getIntent().getStringExtra("TOKENVALID"));
        // The login screen is started with FLAG_ACTIVITY_NEW_TASK and the 401 extra that
        // LoginActivity.onCreate checks.
        assertTrue((login.getIntent().getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        LoginSession.getInstance().loadFromPrefs();
        // LoginActivity calls LogoutHelper.logout for that extra, and the stored session must then
        // be logged out.
        assertFalse(LoginSession.getInstance().isLoggedIn());
    }

    /**
     * Waits until any toast has been shown and returns its text.
     */
    private static String waitForToast() {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }
}
