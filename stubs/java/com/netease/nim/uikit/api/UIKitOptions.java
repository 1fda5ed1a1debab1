// Stand-in for the NetEase NIM UIKit class UIKitOptions: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.api;

public class UIKitOptions {

    public String appCacheDir;

    public int maxInputTextLength;
}
