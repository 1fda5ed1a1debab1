// Stand-in for the NetEase NIM UIKit interface SessionEventListener: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.api.model.session;

import android.content.Context;

import com.netease.nimlib.sdk.msg.model.IMMessage;

public interface SessionEventListener {
    // a message's avatar was tapped in a chat window (no chat window opens with this stand-in)
    void onAvatarClicked(Context context, IMMessage message);
}
