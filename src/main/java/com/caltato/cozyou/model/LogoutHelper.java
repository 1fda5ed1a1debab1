package com.caltato.cozyou.model;

import com.netease.nim.uikit.api.NimUIKit;

public class LogoutHelper {
    public static void logout() {
        UserSession.clear();
        NimUIKit.logout();

        AccountSession.clear();
    }
}
