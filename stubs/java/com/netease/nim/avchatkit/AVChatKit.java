// Stand-in for the NetEase AVChatKit class AVChatKit: only what this app calls; not the vendor's code.
// No audio/video service exists here: an outgoing call opens nothing remote and is only recorded.
package com.netease.nim.avchatkit;

import android.content.Context;

import com.netease.nim.avchatkit.config.AVChatOptions;
import com.netease.nim.avchatkit.model.IUserInfoProvider;

public class AVChatKit {

    private static AVChatOptions options;
    private static IUserInfoProvider userInfoProvider;
    private static String account;
    private static Context context;
    private static boolean mainTaskLaunching;

    /** The last call asked for: callee account and call type (nothing is dialled). */
    public static String lastCallAccount;
    public static int lastCallType;

    public static void init(AVChatOptions avChatOptions) {
        options = avChatOptions;
    }

    public static void setUserInfoProvider(IUserInfoProvider provider) {
        userInfoProvider = provider;
    }

    public static void setAccount(String acc) {
        account = acc;
    }

    public static void setContext(Context ctx) {
        context = ctx;
    }

    public static void setMainTaskLaunching(boolean launching) {
        mainTaskLaunching = launching;
    }

    /**
     * Only account and callType are kept in this stub; ctx, displayName and source are ignored.
     */
    public static void outgoingCall(Context ctx, String account, String displayName, int callType, int source) {
        lastCallAccount = account;
        lastCallType = callType;
    }
}
