/*
 * Singleton that writes the feed push switch to the "feed_settings" preferences in private mode.
 * It looks those preferences up through AppSession's Context on every call, so it needs no Context
 * of its own.
 */
package module.app.base;

import android.content.SharedPreferences;

import app.net.AppSession;

/**
 * 动态推送开关，保存在 "feed_settings" 中。
 */
public class FeedSettings {
    private static final FeedSettings instance = new FeedSettings();
    private static final String KEY_PUSH_ENABLED = "push_enabled";

    public static FeedSettings getInstance() {
        return instance;
    }

    private SharedPreferences prefs() {
        return AppSession.getContext().getSharedPreferences("feed_settings", 0);
    }

    public void setPushEnabled(boolean enabled) {
        prefs().edit().putBoolean(KEY_PUSH_ENABLED, enabled).apply();
    }
}
