// Stand-in for the NetEase AVChatKit class IUserInfoProvider: only what this app calls; not the vendor's code.
package com.netease.nim.avchatkit.model;

import com.netease.nimlib.sdk.uinfo.model.UserInfo;

public abstract class IUserInfoProvider {

    public abstract UserInfo getUserInfo(String account);

    public abstract String getUserDisplayName(String account);
}
