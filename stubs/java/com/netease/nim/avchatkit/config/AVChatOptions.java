// Stand-in for the NetEase AVChatKit class AVChatOptions: only what this app calls; not the vendor's code.
package com.netease.nim.avchatkit.config;

import android.app.Activity;
import android.content.Context;

public class AVChatOptions {

    /** Activity opened when a call ends and the app's main task is not running. */
    public Class<? extends Activity> entranceActivity;

    public int notificationIconRes;

    /** Called when the account is kicked out during a call; the app logs out here. */
    public void logout(Context context) {
    }
}
