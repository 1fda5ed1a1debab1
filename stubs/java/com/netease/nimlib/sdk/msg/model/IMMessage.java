// Stand-in for the NetEase NIM SDK interface IMMessage: only what this app calls; not the vendor's code.
package com.netease.nimlib.sdk.msg.model;

public interface IMMessage {
    String getFromAccount();
}
