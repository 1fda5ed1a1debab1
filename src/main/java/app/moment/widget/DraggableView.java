/*
 * Image view the user drags vertically along the right edge of the screen, with x pinned so its
 * right side meets screenWidth. onDraw records the view's current size, and onTouchEvent uses it
 * to clamp the vertical position within the screen bounds given by the setters. A handler fades
 * the view to partial opacity when a MSG_FADE message arrives, and any drag movement restores full
 * opacity. Lifting the finger triggers performClick.
 */
package app.moment.widget;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class DraggableView extends AppCompatImageView {

    private float startX, startY;
    public int xCorrection = 0;
    public int yCorrection = 0;
    private float touchOffsetX;
    private float touchStartY;
    /**
     * Set in onDraw and 0 until the first draw, so a drag before then clamps as if the view had no
     * size.
     */
    private int width;
    private int height;
    private static final float DEFAULT_TEXT_SIZE = 18;
    private final static int FADE_DURATION = 110;
    private static final int MSG_FADE = 1;
    private static final float FADE_ALPHA = 0.3f;
    /**
     * Defaults in pixels, used until setScreenWidth and setScreenHeight are called.
     */
    private int screenWidth = 1024;
    private int screenHeight = 600;

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public DraggableView(Context context) {
        super(context);
    }

    public DraggableView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        width = this.getWidth();
        height = this.getHeight();
    }

    @SuppressLint("HandlerLeak")
    private Handler fadeHandler = new Handler() {
        public void handleMessage(Message message) {
            if (message.what == MSG_FADE) {
                ObjectAnimator.ofFloat(DraggableView.this, "alpha", 1f, FADE_ALPHA).setDuration(FADE_DURATION).start();
            }
        }
    };

    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Only the y offset inside the view is kept, so the view follows its grab point
                // instead of jumping its top edge to the finger.
                this.touchStartY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                this.setAlpha(1f);
                // stay at the right edge and follow the finger vertically within the screen
                float newX = screenWidth-width;
                // Example: screenHeight 600, height 100, raw y 650, touchStartY 20 and yCorrection
                // 0 give 630, which exceeds 600 - 100 and is clamped to 500. A raw y of 10 gives
                // -10 and is clamped to 0.
                float newY = event.getRawY() - this.touchStartY - this.yCorrection;
                if (newY < 0) {
                    newY = 0f;
                } else if (newY + height > screenHeight) {
                    newY = screenHeight - height;
                }
                this.setY(newY);
                this.setX(newX);
                this.invalidate();
                return true;
            case MotionEvent.ACTION_CANCEL:
                break;
            case MotionEvent.ACTION_UP:
                // DOWN and MOVE were consumed here rather than by the superclass, so the lift
                // calls performClick itself to let click listeners fire.
                this.performClick();
                return true;
        }
        return super.onTouchEvent(event);
    }

    public void setxCorrection(int xCorrection) {
        this.xCorrection = xCorrection;
    }

    public void setyCorrection(int yCorrection) {
        this.yCorrection = yCorrection;
    }
}
