/*
 * Completes a server login. The response's token and ids are stored in UserSession, then the chat
 * SDK login runs and its outcome is awaited before the profile and account state are saved.
 * loginResult is the shared status: 0 pending, RESULT_SUCCESS, RESULT_FAILED, 3 for an SDK
 * exception and 4 for any failure caught here. It is volatile so a value set by the SDK callback
 * is seen by the waiting thread. After a successful chat login, syncNotificationConfig pushes the
 * stored notification settings to the SDK.
 */
package com.caltato.cozyou.model;

import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.NIMClient;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.caltato.cozyou.config.storage.NotificationSettings;

import org.json.JSONObject;

public class LoginHelper {
    public static volatile int loginResult;

    public static int RESULT_SUCCESS = 1;
    public static int RESULT_FAILED = 2;

    public static void handleLogin(JSONObject data, int loginType, int sdkType) {
        loginResult = 0; // pending

        UserSession userSession = UserSession.getInstance();
        try {
            String token = data.getString("token");
            String uuid = data.getString("uid");
            String nim_accid = data.getString("accid");
            String nim_token = data.getString("acctoken");

            String reg_time = data.getString("registerTime");

            userSession.saveLoginSession(token, uuid, nim_accid, nim_token, reg_time);

            // login NIM
            {
                loginResult = 0;

                LoginHelper.loginNim(nim_accid, nim_token);
                // Blocks the calling thread, checking every 10 ms, until a callback in loginNim
                // changes loginResult, so this must not run on the thread that delivers those
                // callbacks. A failed chat login does not stop the method: the loop exits and the
                // remaining saves still run.
                while (loginResult == 0) {
                    Thread.sleep(10);
                }
            }

            // The profile fields, and below them the VIP end time and points, are read only for
            // sdkType 2 with loginType 200; other combinations skip them.
            if (sdkType == 2 && loginType == 200) {
                String uname = data.getString("uname");
                String sex = data.getString("sex");
                String tsex = data.getString("tsex");
                String year = data.getString("year");
                String star = data.getString("star");
                int avatar_id = data.getInt("avatarId");
                userSession.saveProfileWithAvatar(uname, year, sex, star, tsex, avatar_id);
            }

            userSession.persistLogin();
            // Set after persistLogin, so the kits receive the account only once the session has
            // been saved.
            AccountSession.setAccount(nim_accid);

            if (sdkType == 2 && loginType == 200) {
                long vipendTimestamp = data.getLong("vip_timestamp");
                long points = data.getLong("points");
                userSession.setVipEndTime(vipendTimestamp);
                userSession.setPointsValue(points);
            }
        } catch (Exception e) {
            // Any missing key or interruption lands here; saves already made earlier are not
            // undone.
            loginResult = 4;
            e.printStackTrace();
        }
    }

    /**
     * Stores a guest token, uid and registration time. Unlike handleLogin, it does no chat login,
     * and on success loginResult stays 0 rather than RESULT_SUCCESS.
     */
    public static void handleSessionRestore(JSONObject data, int loginType, int sdkType) {
        loginResult = 0; // pending

        UserSession userSession = UserSession.getInstance();
        try {
            String token = data.getString("token");
            String uuid = data.getString("uid");

            String reg_time = data.getString("registerTime");

            userSession.saveGuestSession(token, uuid, reg_time);
            loginResult = 0;

            userSession.persistGuest();
        } catch (Exception e) {
            loginResult = 4;
            e.printStackTrace();
        }
    }

    public static void loginNim(String account, String token) {
        LoginInfo info = new LoginInfo(account, token);
        RequestCallback<LoginInfo> callback = new RequestCallback<LoginInfo>() {

            @Override
            public void onSuccess(LoginInfo param) {
                syncNotificationConfig();

                loginResult = RESULT_SUCCESS;
            }

            @Override
            public void onFailed(int code) {
                loginResult = RESULT_FAILED;
            }

            @Override
            public void onException(Throwable exception) {
                loginResult = 3;
            }
        };

        NimUIKit.login(info, callback);
    }

    /**
     * apply the stored notification settings to NIM
     */
    public static void syncNotificationConfig() {
        NIMClient.toggleNotification(NotificationSettings.isNotificationEnabled());

        StatusBarNotificationConfig config = NotificationSettings.getNotificationConfig();

        // fall back to the cached config when none is stored
        if (config == null) {
            config = AccountSession.getNotificationConfig();
            NotificationSettings.setNotificationConfig(config);
        }

        NIMClient.updateStatusBarNotificationConfig(config);
    }
}
