/*
 * Logs out in three steps: clears stored login preferences, logs out of NimUIKit to clear its
 * cache and listeners, then drops the in-memory account.
 */
package app.net;

import com.netease.nim.uikit.api.NimUIKit;

/**
 * 注销帮助类
 */
public class LogoutHelper {
    public static void logout() {

        LoginSession.clearPreferences();

        // 清理缓存&注销监听
        NimUIKit.logout();

        // 清理内存
        AppSession.clearAccount();

    }
}
