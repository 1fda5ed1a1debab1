// Stand-in for the NetEase NIM SDK interface OnlineClient (used here as a type only); not the vendor's code.
package com.netease.nimlib.sdk.auth;

public interface OnlineClient {
}
