// Stand-in for the NetEase NIM SDK enum AVChatType: only what this app calls; not the vendor's code.
package com.netease.nimlib.sdk.avchat.constant;

public enum AVChatType {
    AUDIO(1);

    private final int value;

    AVChatType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
