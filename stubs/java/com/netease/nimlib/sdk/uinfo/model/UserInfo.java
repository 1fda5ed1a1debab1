// Stand-in for the NetEase NIM SDK interface UserInfo (used here as a return type only); not the vendor's code.
package com.netease.nimlib.sdk.uinfo.model;

public interface UserInfo {
}
