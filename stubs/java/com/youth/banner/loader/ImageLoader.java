// Stand-in for the Youth Banner class ImageLoader: only what this app calls; not the vendor's code.
package com.youth.banner.loader;

import android.content.Context;
import android.widget.ImageView;

public abstract class ImageLoader {

    /** Loads the banner item (any type the caller chose) into the image view. */
    public abstract void displayImage(Context context, Object path, ImageView imageView);
}
