// Stand-in for the NetEase NIM UIKit class ImagePickerLauncher: only what this app calls; not the vendor's code.
// Asks for an image picker activity (not part of this app); it answers with the chosen images as
// ArrayList<GLImage> in the extra EXTRA_RESULT_ITEMS.
package com.netease.nim.uikit.common.media.imagepicker;

import android.app.Activity;
import android.content.Intent;

public class ImagePickerLauncher {

    public static final String ACTION_PICK_IMAGE = "com.netease.nim.uikit.action.PICK_IMAGE";
    public static final String EXTRA_RESULT_ITEMS = "extra_result_items";
    public static final String EXTRA_MULTI_SELECT = "extra_multi_select";

    public static void selectImageFromAlbum(Activity activity, int requestCode) {
        // This stub fires an implicit action intent; the real launcher opens its own picker
        // screen.
        Intent intent = new Intent(ACTION_PICK_IMAGE);
        intent.setType("image/*");
        intent.putExtra(EXTRA_MULTI_SELECT, false);
        activity.startActivityForResult(intent, requestCode);
    }
}
