// Stand-in for the NetEase NIM UIKit interface OnlineStateContentProvider (used here as a type only); not the vendor's code.
package com.netease.nim.uikit.api.model.main;

public interface OnlineStateContentProvider {
}
