// Stand-in for the NetEase NIM UIKit class UserInfoHelper: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.business.uinfo;

public class UserInfoHelper {

    /** No IM profiles are held here, so the account itself is the name shown. */
    public static String getUserDisplayName(String account) {
        return account;
    }
}
