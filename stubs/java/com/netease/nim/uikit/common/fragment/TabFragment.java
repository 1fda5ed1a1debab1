// Stand-in for the NetEase NIM UIKit class TabFragment: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.common.fragment;

public abstract class TabFragment extends TFragment {

    /** Called when this tab becomes the one shown; subclasses load their content here. */
    public void onCurrent() {
    }
}
