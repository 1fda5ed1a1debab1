/*
 * Holds process-wide static session state: the current account, a cached status-bar notification
 * config, the application context and a launching flag. Setting the account, context or launching
 * flag also forwards it to the chat kits, so reads here and in those kits agree.
 */
package com.caltato.cozyou.model;

import android.content.Context;

import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;

public class AccountSession {
    private static String account;

    /**
     * Resets only the local field; the account already handed to NimUIKit and AVChatKit stays as
     * it was.
     */
    public static void clear() {
        account = null;
    }

    public static String getAccount() {
        return account;
    }

    public static void setAccount(String acc) {
        account = acc;
        NimUIKit.setAccount(acc);
        AVChatKit.setAccount(acc);
    }

    private static StatusBarNotificationConfig notificationConfig;

    public static void setNotificationConfig(StatusBarNotificationConfig notificationConfig) {
        AccountSession.notificationConfig = notificationConfig;
    }

    public static StatusBarNotificationConfig getNotificationConfig() {
        return notificationConfig;
    }

    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        // Keeps the application context so the stored reference outlives any activity passed in,
        // while AVChatKit receives the context as given; a null argument throws here.
        AccountSession.context = context.getApplicationContext();
        AVChatKit.setContext(context);
    }

    private static boolean mainTaskLaunching;

    public static void setMainTaskLaunching(boolean mainTaskLaunching) {
        AccountSession.mainTaskLaunching = mainTaskLaunching;
        AVChatKit.setMainTaskLaunching(mainTaskLaunching);
    }

    public static boolean isMainTaskLaunching() {
        return mainTaskLaunching;
    }
}
