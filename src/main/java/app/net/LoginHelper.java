/*
 * Completes a sign-in after the backend login reply. loginWithUserInfo stores the account data in
 * LoginSession, starts a NIM login, waits until its callback sets loginStatus, then copies
 * profile, VIP and points data and saves the account. loginStatus is the state shared with the
 * callbacks: 0 while waiting, 1 success, 2 failed, 3 exception, and 4 when parsing or saving here
 * throws. refreshLogin is the visitor path and stores only token, uid and register time.
 * initNotificationConfig runs after a successful NIM login and applies the saved or default
 * notification settings.
 */
package app.net;

import module.app.base.settings.notify.AccountSettings;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.auth.LoginInfo;

import org.json.JSONObject;

/**
 * 登录处理的帮助类
 */
public class LoginHelper {

    /**
     * 初始化通知栏配置
     */
    public static void initNotificationConfig() {
        // 初始化消息提醒
        NIMClient.toggleNotification(AccountSettings.isNotifyOn());
        // 加载状态栏配置
        StatusBarNotificationConfig statusBarNotificationConfig = AccountSettings.getNotificationConfig();
        // When no per-account config has been saved yet, the app-wide default from AppSession is
        // used and saved for later runs.
        if (statusBarNotificationConfig == null) {
            statusBarNotificationConfig = AppSession.getNotificationConfig();
            AccountSettings.setNotificationConfig(statusBarNotificationConfig);
        }
        // 更新配置
        NIMClient.updateStatusBarNotificationConfig(statusBarNotificationConfig);
    }

    /**
     * volatile because the NIM callback writes it while loginWithUserInfo polls it from its own
     * thread.
     */
    public static volatile int loginStatus;
    /**
     * These constants hold the same numbers the callbacks write for success and failure.
     */
    public static int STATUS_SUCCESS = 1;
    public static int STATUS_FAILED = 2;

    public static void loginNim(String accid, String acctoken) {
        NimUIKit.login(new LoginInfo(accid, acctoken), new RequestCallback<LoginInfo>() {

            @Override
            public void onSuccess(LoginInfo param) {

                // The notification config is applied before loginStatus becomes 1, so a caller
                // waiting on the status resumes only after it is in place.
                initNotificationConfig();
                loginStatus = 1;
            }

            @Override
            public void onFailed(int code) {
                loginStatus = 2;
            }

            @Override
            public void onException(Throwable exception) {
                loginStatus = 3;
            }
        });
    }

    /**
     * Blocks until the NIM login callback arrives, so it must be called off the main thread. Only
     * index 2 with statusCode 200 reads the profile keys (uname, sex, tsex, year, star, avatarId,
     * study_voucher, avatar_ring) and the VIP and points keys; any other pair needs only token,
     * uid, accid, acctoken and registerTime.
     */
    public static void loginWithUserInfo(JSONObject jsonObject, int statusCode, int index) {
        loginStatus = 0;
        LoginSession session = LoginSession.getInstance();
        String token;
        String uid;
        String registerTime;
        try {
            token = jsonObject.getString("token");
            uid = jsonObject.getString("uid");
            String accid = jsonObject.getString("accid");
            String acctoken = jsonObject.getString("acctoken");
            registerTime = jsonObject.getString("registerTime");
            session.setAccountData(token,uid, accid, acctoken, registerTime);
            // Reset right before loginNim so the loop below waits for this login's callback.
            loginStatus = 0;
            loginNim(accid, acctoken);

            // Polls every 10 ms and stops on any callback result (1, 2 or 3), so the account is
            // saved below even when the NIM login failed.
            while (loginStatus == 0) {
                Thread.sleep(10);
            }
            if (index == 2 && statusCode == 200) {
                String uname = jsonObject.getString("uname");
                String gender = jsonObject.getString("sex");
                String tgender = jsonObject.getString("tsex");
                String birthday = jsonObject.getString("year");
                String constellation = jsonObject.getString("star");
                session.setSessionDataWithAvatar(uname, birthday, gender, constellation, tgender, jsonObject.getInt("avatarId"));
                session.setStudyVoucher(jsonObject.getInt("study_voucher"));
                session.setAvatarRing(jsonObject.getInt("avatar_ring"));
            }
            // The account is saved before AppSession.setAccount passes it to the chat kits.
            session.saveAccount();
            AppSession.setAccount(accid);
            if(index == 2 && statusCode == 200) {
                // Read after saving; a missing vip_timestamp or points key throws into the catch
                // and sets loginStatus 4 even though the account is already saved.
                long vipEndTime = jsonObject.getLong("vip_timestamp");
                long points = jsonObject.getLong("points");
                session.setVipEndTime(vipEndTime);
                session.setPointsValue(points);
            }

        } catch (Exception e) {
            loginStatus = 4;
            e.printStackTrace();
        }
    }

    /**
     * Visitor path: stores token, uid and register time and saves them as a visitor; no NIM login
     * is started.
     */
    public static void refreshLogin(JSONObject jsonObject, int statusCode, int index) {
        loginStatus = 0;
        LoginSession session = LoginSession.getInstance();
        String token;
        String uid;
        String registerTime;
        try {
            token = jsonObject.getString("token");
            uid = jsonObject.getString("uid");
            registerTime = jsonObject.getString("registerTime");
            session.setVisitorSession(token,uid,registerTime);
            loginStatus = 0;
            session.saveVisitor();
        } catch (Exception e) {
            loginStatus = 4;
            e.printStackTrace();
        }
    }
}
