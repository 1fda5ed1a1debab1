// Stand-in for the NetEase NIM UIKit interface ImageGestureListener: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.common.ui.imageview;

public interface ImageGestureListener {

    void onImageGestureSingleTapConfirmed();

    void onImageGestureLongPress();

    void onImageGestureFlingDown();
}
