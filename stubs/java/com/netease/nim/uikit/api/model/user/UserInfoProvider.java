// Stand-in for the NetEase NIM UIKit interface UserInfoProvider: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.api.model.user;

import com.netease.nimlib.sdk.uinfo.model.UserInfo;

public interface UserInfoProvider {

    UserInfo getUserInfo(String account);
}
