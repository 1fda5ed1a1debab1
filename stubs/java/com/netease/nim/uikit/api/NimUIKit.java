// Stand-in for the NetEase NIM UIKit class NimUIKit: only what this app calls; not the vendor's code.
// No IM server exists here: login succeeds at once (reported on the main thread) and records the account;
// a P2P chat opens nothing remote and is only recorded.
package com.netease.nim.uikit.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.netease.nim.uikit.api.model.contact.ContactEventListener;
import com.netease.nim.uikit.api.model.main.OnlineStateContentProvider;
import com.netease.nim.uikit.api.model.session.SessionEventListener;
import com.netease.nim.uikit.api.model.user.UserInfoProvider;
import com.netease.nimlib.sdk.RequestCallback;
import com.netease.nimlib.sdk.auth.LoginInfo;
import com.netease.nimlib.sdk.uinfo.model.UserInfo;

public class NimUIKit {

    private static Context context;
    private static UIKitOptions options;
    private static String account;
    private static OnlineStateContentProvider onlineStateProvider;
    /** Account of the last P2P chat asked for (nothing is opened: there is no IM service here). */
    public static String lastP2PSession;

    // No user profiles are held locally, so every account is unknown here.
    private static final UserInfoProvider userInfoProvider = new UserInfoProvider() {
        @Override
        public UserInfo getUserInfo(String account) {
            return null;
        }
    };

    public static void init(Context ctx, UIKitOptions uiKitOptions) {
        context = ctx.getApplicationContext();
        options = uiKitOptions;
    }

    public static Context getContext() {
        return context;
    }

    public static void login(final LoginInfo loginInfo, final RequestCallback<LoginInfo> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                setAccount(loginInfo.getAccount());
                callback.onSuccess(loginInfo);
            }
        });
    }

    public static void logout() {
        account = null;
    }

    public static void setAccount(String acc) {
        account = acc;
    }

    public static String getAccount() {
        return account;
    }

    public static void setOnlineStateContentProvider(OnlineStateContentProvider provider) {
        onlineStateProvider = provider;
    }

    /** No system (robot) accounts are configured with this stand-in. */
    public static boolean isSystemId(String id) {
        return false;
    }

    public static UserInfoProvider getUserInfoProvider() {
        return userInfoProvider;
    }

    public static void startP2PSession(Context ctx, String sessionAccount) {
        lastP2PSession = sessionAccount;
    }

    private static SessionEventListener sessionListener;
    private static ContactEventListener contactListener;

    public static void setSessionListener(SessionEventListener listener) {
        sessionListener = listener;
    }

    public static void setContactEventListener(ContactEventListener listener) {
        contactListener = listener;
    }
}
