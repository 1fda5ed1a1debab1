/*
 * Connects the NIM UIKit chat sessions to the app. init registers a listener so that tapping a
 * message avatar opens UserZoneActivity for the sender's account, and startP2PSession opens a
 * one-to-one chat with an account.
 */
package com.caltato.cozyou.session;

import android.content.Context;
import android.content.Intent;

import com.caltato.cozyou.UserZoneActivity;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nim.uikit.api.model.session.SessionEventListener;
import com.netease.nimlib.sdk.msg.model.IMMessage;

/**
 * 云信单聊会话的定制与启动。
 */
public class SessionHelper {

    /**
     * 会话窗口的定制：点击消息头像打开对方的主页(按云信账号 USERACCID 查找)。
     */
    public static void init() {
        NimUIKit.setSessionListener(new SessionEventListener() {
            @Override
            public void onAvatarClicked(Context context, IMMessage message) {
                Intent intent = new Intent(context, UserZoneActivity.class);
                intent.putExtra("USERACCID", message.getFromAccount());
                context.startActivity(intent);
            }
        });
    }

    /**
     * 打开与 account 的单聊。
     */
    public static void startP2PSession(Context context, String account) {
        NimUIKit.startP2PSession(context, account);
    }
}
