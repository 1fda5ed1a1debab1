// Stand-in for the NetEase NIM UIKit class StorageUtil: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.common.util.storage;

import android.content.Context;
import android.os.Environment;

import com.netease.nim.uikit.api.NimUIKit;

import java.io.File;

public class StorageUtil {

    /** The directory pictures are saved to (the app's external Pictures dir); it is created if missing. */
    public static String getSystemImagePath() {
        Context context = NimUIKit.getContext();
        File dir = context != null ? context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) : null;
        if (dir == null) {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
