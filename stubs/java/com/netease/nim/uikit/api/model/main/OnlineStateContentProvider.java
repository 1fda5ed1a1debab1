// Stand-in for the NetEase NIM UIKit interface OnlineStateContentProvider: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.api.model.main;

public interface OnlineStateContentProvider {
    // short online-state text for an account (null = show none)
    String getSimpleDisplay(String account);

    // detailed online-state text for an account (null = show none)
    String getDetailDisplay(String account);
}
