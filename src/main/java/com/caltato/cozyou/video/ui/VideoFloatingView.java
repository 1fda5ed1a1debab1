/*
 * Lets the user drag a container up and down; only its Y position is changed. dispatchTouchEvent
 * marks any move event as dragging, which makes onInterceptTouchEvent take the gesture from child
 * views, and onTouchEvent then places the view with setY. The owner must set the view height,
 * screen height and yCorrection through the setters for the clamping to be right.
 */
package com.caltato.cozyou.video.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

public class VideoFloatingView extends RelativeLayout {

    private static final int OFFSET_Y = 110;
    private static final int DRAG_STATE_IDLE = 0x1;
    private static final float DRAG_THRESHOLD_DP = 18;
    private static final float SCALE_FACTOR = 0.3f;
    private float lastX;
    private float touchStartY;
    private float rawTouchY;
    private int width = 0;
    private int height = 0;
    public int xCorrection = 0;
    /**
     * Subtracted from the raw touch Y when the view is placed during a drag.
     */
    public int yCorrection = 0;
    /**
     * Used until the setters are called; only screenHeight is read, when clamping the drag
     * position.
     */
    private int screenWidth = 1024;
    private int screenHeight = 600;
    private float touchStartX;
    public boolean dragging = false;

    public VideoFloatingView(Context context) {
        super(context);
    }

    public VideoFloatingView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        Log.d("floattouch", "dispatchTouchEvent 0");
        // Any event other than a move clears dragging, so a tap without movement still reaches the
        // child views.
        if (ev.getAction()!=MotionEvent.ACTION_MOVE){
            Log.d("floattouch", "dispatchTouchEvent 2");
            dragging = false;
            if (ev.getAction() == MotionEvent.ACTION_DOWN) {
                touchStartY = ev.getY();
                rawTouchY = ev.getRawY();
            }
        }else {
            Log.d("floattouch", "dispatchTouchEvent 1");
            dragging = true;
        }
        return super.dispatchTouchEvent(ev);
    }
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        Log.d("floattouch", "dispatchTouchEvent 2");
        // After a move has been seen, the rest of the gesture is taken from the children and
        // delivered to onTouchEvent.
        if (dragging){
            return true;
        }else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getAction();

        switch (action) {
            // 按下
            case MotionEvent.ACTION_DOWN:
                setAlpha(1f);
                touchStartY = event.getY();
                rawTouchY = event.getRawY();
                // 消费了down事件，后续的事件都会收到
                return true;

            case MotionEvent.ACTION_MOVE:
                setAlpha(1f);
                // 常规拖动 (event.getRawY() = touchDistanceY + viewToTopOfScreenDistance).
                float top = event.getRawY() - touchStartY - yCorrection - (OFFSET_Y + 50);
                // Example: rawY 500, touchStartY 40 and yCorrection 0 give top = 500 - 40 - 160 =
                // 300, which is then kept between 0 and screenHeight - height.
                if (top < 0) {
                    top = 0;
                } else {
                    // With screenHeight 600 and height 200, top is held at 400 or less so the
                    // bottom edge stays on screen.
                    if (top + height > screenHeight) {
                        top = screenHeight - height;
                    }
                }
                setY(top);

                invalidate();
                // 消费了move事件
                return true;

            // 抬起
            case MotionEvent.ACTION_UP:
                // 消费了up事件

                return true;
            default:
                break;
        }
        return super.onTouchEvent(event);
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setxCorrection(int xCorrection) {
        this.xCorrection = xCorrection;
    }

    public void setyCorrection(int yCorrection) {
        this.yCorrection = yCorrection;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }
}
