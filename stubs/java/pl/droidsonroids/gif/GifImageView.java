// Stand-in for the android-gif-drawable view GifImageView: only what this app uses; not the vendor's code.
// An ImageView that the layouts can hold; the app sets its GifDrawable on it.
package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifImageView extends ImageView {

    public GifImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
