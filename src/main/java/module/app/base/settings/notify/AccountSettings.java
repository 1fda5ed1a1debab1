/*
 * Static holder for the account's notification settings. The on/off switch is read from the
 * "account_settings" preferences through AppSession's Context. The status-bar config lives only in
 * a static field and is null until setNotificationConfig runs.
 */
package module.app.base.settings.notify;

import android.content.SharedPreferences;

import com.netease.nimlib.sdk.StatusBarNotificationConfig;

import app.net.AppSession;

/**
 * 账号的消息提醒设置：开关保存在 "account_settings" 中；状态栏提醒配置在进程内保存。
 */
public class AccountSettings {
    private static final String PREFS = "account_settings";
    private static final String KEY_NOTIFY_ON = "notify_on";

    private static StatusBarNotificationConfig notificationConfig;

    private static SharedPreferences prefs() {
        return AppSession.getContext().getSharedPreferences(PREFS, 0);
    }

    /**
     * 消息提醒是否开启，默认开启。
     */
    public static boolean isNotifyOn() {
        return prefs().getBoolean(KEY_NOTIFY_ON, true);
    }

    public static StatusBarNotificationConfig getNotificationConfig() {
        // Returns null before any set call; nothing here persists the config.
        return notificationConfig;
    }

    public static void setNotificationConfig(StatusBarNotificationConfig config) {
        notificationConfig = config;
    }
}
