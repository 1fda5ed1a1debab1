// Stand-in for the NetEase NIM SDK class NIMClient: only what this app calls; not the vendor's code.
// No IM server exists here: init remembers the auto-login account and the notification settings.
package com.netease.nimlib.sdk;

import android.content.Context;

import com.netease.nimlib.sdk.auth.LoginInfo;

public class NIMClient {

    private static Context context;
    private static LoginInfo autoLogin;
    private static boolean notification = true;
    private static boolean revokeNotification = true;
    private static StatusBarNotificationConfig notificationConfig;

    public static void init(Context ctx, LoginInfo loginInfo, SDKOptions options) {
        context = ctx.getApplicationContext();
        // The SDKOptions argument is ignored in this stub; the real SDK takes its settings from
        // it.
        autoLogin = loginInfo;
    }

    /** What tests can see: the account init was given for auto-login (null = none). */
    public static LoginInfo getAutoLogin() {
        return autoLogin;
    }

    /** What tests can see: whether message notifications are on. */
    public static boolean isNotificationOn() {
        return notification;
    }

    public static void toggleNotification(boolean on) {
        notification = on;
    }

    public static void toggleRevokeMessageNotification(boolean on) {
        revokeNotification = on;
    }

    public static void updateStatusBarNotificationConfig(StatusBarNotificationConfig config) {
        notificationConfig = config;
    }
}
