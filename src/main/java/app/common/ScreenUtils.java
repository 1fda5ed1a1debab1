/*
 * Reports screen width in pixels or dp and renders a View into a Bitmap.
 */
package app.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.View;

/**
 * 屏幕宽度(px / dp)与把一个 View 画成图片。
 */
public class ScreenUtils {

  public static float getScreenWidth(Context context) {
    return context.getResources().getDisplayMetrics().widthPixels;
  }

  public static float getScreenWidthDp(Context context) {
    DisplayMetrics dm = context.getResources().getDisplayMetrics();
    // Dividing by density turns px into dp, e.g. 1080 px at density 3.0 gives 360 dp.
    return dm.widthPixels / dm.density;
  }

  /**
   * 把 View 按当前大小画到白底 Bitmap 上(分享卡片)；还没有大小时先按内容测量布局。
   */
  public static Bitmap captureView(View view) {
    // A view that has not been laid out reports zero size; measuring with UNSPECIFIED lets it take
    // its content size, and layout at the origin then gives it that size for drawing.
    if (view.getWidth() <= 0 || view.getHeight() <= 0) {
      int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      view.measure(spec, spec);
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }
    // Math.max(1, …) keeps createBitmap from rejecting a zero dimension when the view still
    // measures empty.
    Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    // The white fill goes first, so transparent parts of the view come out white.
    canvas.drawColor(Color.WHITE);
    view.draw(canvas);
    return bitmap;
  }
}
