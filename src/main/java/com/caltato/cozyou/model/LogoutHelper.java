/*
 * Ends the user session by clearing stored preferences, in-memory login data, the chat UI login
 * and the app account. The two-argument form then restarts the login screen.
 */
package com.caltato.cozyou.model;

import android.content.Context;
import android.content.Intent;

import com.caltato.cozyou.LoginActivity;
import com.netease.nim.uikit.api.NimUIKit;

import app.net.AppSession;
import app.net.LoginSession;

public class LogoutHelper {
    public static void logout() {
        LoginSession.clearPreferences();
        // 内存中的会话也清空，否则下一个注册/登录的账号会带上这个账号的资料
        LoginSession session = LoginSession.getInstance();
        session.setAccountData(null, null, null, null, null);
        session.setSessionData(null, null, null, null, null);
        session.setLoggedIn(false);
        NimUIKit.logout();

        AppSession.clearAccount();
    }

    /**
     * 注销后回到登录页(音视频模块被踢下线时调用)。
     */
    public static void logout(Context context, boolean kickOut) {
        logout();
        Intent intent = new Intent(context, LoginActivity.class);
        // NEW_TASK allows the start from a non-activity context, and CLEAR_TASK removes the
        // existing back stack, so Back cannot return to logged-out screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }
}
