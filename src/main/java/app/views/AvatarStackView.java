/*
 * Draws three overlapping circular avatars on top of whatever the image view itself draws.
 * loadBitmaps decodes the drawables in avatarDrawables against the view's current size and
 * invalidates. draw then calls drawAvatars, which places each bitmap at a fixed fractional offset,
 * scales it into its circle's square, adds a white ring and clips both to a circle through a
 * DST_IN mask layer. Until loadBitmaps runs, bitmaps is null and only the base image appears.
 */
package app.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.netease.nim.uikit.common.util.media.BitmapDecoder;
import com.caltato.cozyou.R;

import java.util.ArrayList;
import java.util.List;

public class AvatarStackView extends AppCompatImageView {

    public AvatarStackView(Context context) {
        super(context);
    }

    public AvatarStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AvatarStackView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private List<Bitmap> bitmaps;

    /**
     * Three entries, one per slot in circlePositions; the third reuses the first drawable.
     */
    private static final int[] avatarDrawables = {R.drawable.girl_0, R.drawable.boy_0, R.drawable.girl_0};
    /**
     * Both ratios are fractions of the view width. For example, at width 360 the radius is 110,
     * giving a diameter of 220, and the stroke value is 100.
     */
    private static final float strokeRatio = 0.2777778f;
    private static final float radiusRatio = 0.30555555f;

    private static final Paint bitmapPaint = createBitmapPaint();
    private static final Paint strokePaint = createStrokePaint();
    /**
     * DST_IN keeps the layer beneath only where this paint draws opaque pixels, which turns the
     * black circle into a circular clip.
     */
    private static final Paint maskPaint = createMaskPaint();
    private static final Paint blackPaint = createBlackPaint();

    // Per avatar, the first pair is its top-left offset as a fraction of the view's width and height
    private static final float[][][] circlePositions = {
            {{0.19444445f, 0.0f}, {0.22222221f, 0.027777761f}},
            {{0.3888889f, 0.3888889f}, {0.41666663f, 0.41666663f}},
            {{0.0f, 0.3888889f}, {0.027777761f, 0.41666663f}}
    };

    private static final Paint createBitmapPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        return paint;
    }

    private static final Paint createStrokePaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        return paint;
    }

    private static final Paint createMaskPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        return paint;
    }

    private static final Paint createBlackPaint() {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.BLACK);
        return paint;
    }

    private final void drawAvatars(Canvas canvas, int width, int height, List<Bitmap> bitmaps) {
        if (bitmaps == null) {
            return;
        }
        int n = Math.min(circlePositions.length, bitmaps.size());
        // Drawn from last to first so that the first avatar ends up on top.
        for (int i = n - 1; i >= 0; i--) {
            Bitmap bitmap = bitmaps.get(i);
            float[] center = new float[2];
            center[0] = circlePositions[i][0][0] * width;
            center[1] = circlePositions[i][0][1] * height;
            float radius = radiusRatio * width;
            float stroke = strokeRatio * width;
            // Square enclosing the circle. At width 360 and height 360, avatar 0 spans x 70 to 290
            // and y 0 to 220.
            RectF bounds = new RectF(center[0], center[1], center[0] + 2 * radius, center[1] + 2 * radius);
            // The outer layer gathers the bitmap and ring, so the mask clips them together without
            // touching what is already on the canvas.
            canvas.saveLayer(bounds, null, Canvas.ALL_SAVE_FLAG);
            Matrix mtx = new Matrix();
            // First stretches the bitmap to the full view size, then scales by 0.6111111, twice
            // radiusRatio. In a square view the bitmap then fills the 2 * radius square exactly:
            // 220 by 220 at size 360.
            mtx.postScale((float)width / bitmap.getWidth(), (float)height / bitmap.getHeight());
            mtx.postScale(0.6111111f, 0.6111111f);
            canvas.translate(center[0], center[1]);
            canvas.drawBitmap(bitmap, mtx, bitmapPaint);
            canvas.translate(-center[0], -center[1]);

            // The stroke width is radius minus stroke, so 110 - 100 = 10 at width 360. Centred on
            // the circle edge, half of it lies outside and is cut away by the mask, leaving a ring
            // about 5 wide.
            strokePaint.setStrokeWidth(radius - stroke);
            canvas.drawCircle(center[0] + radius, center[1] + radius, radius, strokePaint);
            canvas.saveLayer(bounds, maskPaint, Canvas.ALL_SAVE_FLAG);
            canvas.drawCircle(center[0] + radius, center[1] + radius, radius, blackPaint);
            // The first restore composites the black circle through DST_IN, keeping only the
            // circular part of the outer layer. The second restore places that result on the
            // canvas.
            canvas.restore();
            canvas.restore();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        int width = getWidth(), height = getHeight();
        super.draw(canvas);
        drawAvatars(canvas, width, height, bitmaps);
    }

    public void loadBitmaps() {
        // The decode target is the size read here, so this is meant to run after the view has been
        // laid out.
        int width = getWidth(), height = getHeight();

        bitmaps = new ArrayList<>(avatarDrawables.length);
        for (int i = 0; i < avatarDrawables.length; i++) {
            bitmaps.add(BitmapDecoder.decodeSampled(getResources(), avatarDrawables[i], width, height));
        }
        // Requests a redraw so that draw paints the new bitmaps.
        invalidate();
    }

}
