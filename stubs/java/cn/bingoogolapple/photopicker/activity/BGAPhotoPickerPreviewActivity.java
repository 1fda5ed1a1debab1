// Stand-in for BGAPhotoPicker's BGAPhotoPickerPreviewActivity: only what this app calls; not the vendor's code.
// The preview screen itself is not part of this app: IntentBuilder names it, and it answers with the paths
// still selected in EXTRA_SELECTED_PHOTOS, which getSelectedPhotos reads back.
package cn.bingoogolapple.photopicker.activity;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Unlike the library's class, this one is not an Activity, so the intent built here only names it
 * and no preview screen runs.
 */
public class BGAPhotoPickerPreviewActivity {

    public static final String EXTRA_PREVIEW_PHOTOS = "EXTRA_PREVIEW_PHOTOS";
    public static final String EXTRA_SELECTED_PHOTOS = "EXTRA_SELECTED_PHOTOS";
    public static final String EXTRA_MAX_CHOOSE_COUNT = "EXTRA_MAX_CHOOSE_COUNT";
    public static final String EXTRA_CURRENT_POSITION = "EXTRA_CURRENT_POSITION";
    public static final String EXTRA_IS_FROM_TAKE_PHOTO = "EXTRA_IS_FROM_TAKE_PHOTO";

    public static ArrayList<String> getSelectedPhotos(Intent intent) {
        return intent.getStringArrayListExtra(EXTRA_SELECTED_PHOTOS);
    }

    public static class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(Context context) {
            intent = new Intent().setClassName(context, BGAPhotoPickerPreviewActivity.class.getName());
        }

        public IntentBuilder previewPhotos(ArrayList<String> photos) {
            intent.putStringArrayListExtra(EXTRA_PREVIEW_PHOTOS, photos);
            return this;
        }

        public IntentBuilder selectedPhotos(ArrayList<String> photos) {
            intent.putStringArrayListExtra(EXTRA_SELECTED_PHOTOS, photos);
            return this;
        }

        public IntentBuilder maxChooseCount(int count) {
            intent.putExtra(EXTRA_MAX_CHOOSE_COUNT, count);
            return this;
        }

        public IntentBuilder currentPosition(int position) {
            intent.putExtra(EXTRA_CURRENT_POSITION, position);
            return this;
        }

        public IntentBuilder isFromTakePhoto(boolean fromTakePhoto) {
            intent.putExtra(EXTRA_IS_FROM_TAKE_PHOTO, fromTakePhoto);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }
}
