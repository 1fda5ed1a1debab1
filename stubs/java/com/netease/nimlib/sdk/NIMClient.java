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
        autoLogin = loginInfo;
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
