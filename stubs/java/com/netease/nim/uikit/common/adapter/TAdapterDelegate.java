// Stand-in for the NetEase NIM UIKit interface TAdapterDelegate (used here as a type only); not the vendor's code.
package com.netease.nim.uikit.common.adapter;

public interface TAdapterDelegate {
}
