// Stand-in for the NetEase NIM UIKit class FileUtil: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.common.util.file;

public class FileUtil {

    /** "a/b.txt" gives "txt"; a name without a dot gives "". */
    public static String getExtensionName(String filename) {
        if (filename == null) return "";
        int dot = filename.lastIndexOf('.');
        int slash = filename.lastIndexOf('/');
        return dot > slash && dot < filename.length() - 1 ? filename.substring(dot + 1) : "";
    }
}
