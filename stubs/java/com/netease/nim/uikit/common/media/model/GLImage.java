// Stand-in for the NetEase NIM UIKit class GLImage: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.common.media.model;

import java.io.Serializable;

public class GLImage implements Serializable {

    private final String path;

    public GLImage(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
