/*
 * A horizontal two-thumb slider that selects a sub-range of minValue to maxValue (14 to 40 by
 * default). Pixel positions and values convert linearly across the bar between leftBound and
 * rightBound. onMeasure derives those bounds from the width and re-places both thumbs from the
 * stored values, so the values are the lasting state and the positions are recomputed from them.
 * onTouchEvent moves the thumbs by dragging or by jumping to a tap; updateValues then converts
 * positions back to values and notifies the listener. onDraw paints the selected segment, the two
 * unselected segments, both thumbs and the rounded values above them.
 */
package com.caltato.cozyou.common.ui.RangeBar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.caltato.cozyou.R;

public class RangeBar extends View{
    private Bitmap leftThumb;   // 左边滑块拇指图
    private Bitmap rightThumb;  // 右边滑块拇指图

    private Paint selectedPaint;    // 选中范围画笔
    private Paint unselectedPaint;  // 未选中范围画笔
    private Paint unusedPaint;      // 未使用画笔
    private Paint textPaint;        // 文本画笔

    private int barY;       // 线y位置
    private int textY;      // 左右值y位置
    private int leftPos;    // 左滑块拇指中点x位置
    private int rightPos;   // 右滑块拇指中点x位置
    private int leftBound;  // 左边界x位置
    /**
     * Placeholder bounds used until the first onMeasure replaces them with width-based ones.
     */
    private int rightBound = 400; // 右边界x位置
    private int barLength = 400;  // 线长度
    private int thumbWidth;
    private int thumbHeight;

    private float textSize = 35;
    private float strokeWidth = 15;
    private int selectedColor = 0xffffe2b9;         // 选中区
    private int unselectedColor = 0xffe0e0e0;       // 未选区
    private int textColor = 0xff777777;             // 文本颜色
    private int textMargin = 10;                    // 左右值文字距拇指上沿距离
    private int paddingLeft = 0;
    private int paddingRight = 0;
    private int minExtraHeight = 50;                // 非精确测量时附加在拇指高度上的高度
    private int bottomMargin = 10;                  // 底部边界距拇指下沿距离
    private boolean leftDragging = false;           // 左滑块是否拖动中
    private boolean rightDragging = false;

    private float minValue = 14;            // 最小值
    private float maxValue = 40;            // 最大值
    /**
     * Public and read by onMeasure to place the thumbs, so a direct write takes effect at the next
     * measure pass.
     */
    public float leftValue = minValue;      // 选中最小值
    public float rightValue = maxValue;     // 选中最大值

    private OnRangeChangedListener listener;

    public interface OnRangeChangedListener {
        void onRangeChanged(float leftValue, float rightValue);
    }

    public RangeBar(Context context) {
        super(context);
        initBitmaps();
    }

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBitmaps();
    }

    public RangeBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initBitmaps();
    }
    /**
     * Linear map from pixel to value. Example: leftBound 20, barLength 360, pos 200 gives 14 + 26
     * * 180 / 360 = 27.
     */
    private float positionToValue(float pos) {
        return minValue + (maxValue - minValue) * (pos - leftBound) / barLength;
    }

    /**
     * Inverse of positionToValue, truncated to a whole pixel; with the same bounds, value 27 gives
     * 20 + 13 * 360 / 26 = 200.
     */
    private int valueToPosition(int value) {
        return (int) (leftBound + (value - minValue) * barLength / (maxValue - minValue));
    }

    /**
     * Renders the orange_circle drawable into two 40x40 bitmaps and takes the thumb size from
     * them. The barY and textY set here are recomputed in every onDraw from the laid-out height.
     */
    private void initBitmaps() {
        leftThumb = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Drawable ld = getResources().getDrawable(R.drawable.orange_circle);
        Canvas lc = new Canvas(leftThumb);
        ld.setBounds(0, 0, lc.getWidth(), lc.getHeight());
        ld.draw(lc);
        
        rightThumb = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        Drawable rd = getResources().getDrawable(R.drawable.orange_circle);
        Canvas rc = new Canvas(rightThumb);
        rd.setBounds(0, 0, rc.getWidth(), rc.getHeight());
        rd.draw(rc);

        thumbWidth = rightThumb.getWidth();
        thumbHeight = rightThumb.getHeight();

        leftPos = leftBound;
        rightPos = rightBound;
        
        barY = getHeight() - bottomMargin - leftThumb.getHeight() / 2;
        textY = barY + leftThumb.getHeight() / 2 + 10;
    }
    
    private void initPaints() {
        selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setColor(selectedColor);
        
        unselectedPaint = new Paint();
        unselectedPaint.setAntiAlias(true);
        unselectedPaint.setStrokeWidth(strokeWidth);
        unselectedPaint.setColor(unselectedColor);

        unusedPaint = new Paint();
        
        textPaint = new Paint();
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);
        textPaint.setStrokeWidth(strokeWidth);
    }

    /**
     * EXACTLY ignores the given size and returns twice the thumb height (80 px). Otherwise the
     * result is the thumb height plus minExtraHeight (90 px), capped by the size under AT_MOST.
     */
    private int measureHeight(int measureSpec) {
        int height;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            height = thumbHeight * 2;
        } else {
            height = thumbHeight + minExtraHeight;
            if (mode == MeasureSpec.AT_MOST) {
                height = Math.min(height, size);
            }
        }
        return height;
    }

    /**
     * EXACTLY takes the parent's size. Otherwise the width is two thumb widths plus the padding
     * fields (80 px by default), capped by the size under AT_MOST.
     */
    private int measureWidth(int measureSpec) {
        int width;
        int mode = MeasureSpec.getMode(measureSpec);
        int size = MeasureSpec.getSize(measureSpec);
        if (mode == MeasureSpec.EXACTLY) {
            width = size;
        } else {
            width = paddingLeft + paddingRight + thumbWidth * 2;
            if (mode == MeasureSpec.AT_MOST) {
                width = Math.min(width, size);
            }
        }
        return width;
    }

    /**
     * Called after each touch-driven position change, so the listener fires on every accepted move
     * step.
     */
    private void updateValues() {
        leftValue = positionToValue(leftPos);
        rightValue = positionToValue(rightPos);
        if (listener != null) {
            listener.onRangeChanged(leftValue, rightValue);
        }
    }

    

    
    public void setOnRangeChangedListener(OnRangeChangedListener listener) {
        this.listener = listener;
    }

    /**
     * Stores both positions and values and notifies the listener even though no touch happened.
     * Positions use the current bounds, and the next onMeasure recomputes them from the values.
     * postInvalidate lets this be called from a non-UI thread.
     */
    public void setValues(int leftValue, int rightValue) {
        leftPos = valueToPosition(leftValue);
        rightPos = valueToPosition(rightValue);
        this.leftValue = leftValue;
        this.rightValue = rightValue;
        
        if (listener != null) {
            listener.onRangeChanged(this.leftValue, this.rightValue);
        }

        postInvalidate();
    }


    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        
        thumbWidth = rightThumb.getWidth();
        thumbHeight = rightThumb.getHeight();
        // Example, height 80 with the 40 px thumb: barY = 80 - 10 - 20 = 50, and the text baseline
        // textY = 50 - 20 - 10 = 20, just above the thumb's top edge.
        barY = getHeight() - bottomMargin - leftThumb.getHeight() / 2;
        textY = barY - thumbHeight/2 - textMargin;
        
        Paint selectedPaint = new Paint();
        selectedPaint.setAntiAlias(true);
        selectedPaint.setStrokeWidth(strokeWidth);
        selectedPaint.setColor(selectedColor);
        canvas.drawLine(leftPos, barY, rightPos, barY, selectedPaint);

        // The same paint is recoloured to draw the two unselected segments outside the thumbs.
        selectedPaint.setColor(unselectedColor);
        canvas.drawLine(leftBound, barY, leftPos, barY, selectedPaint);
        canvas.drawLine(rightPos, barY, rightBound, barY, selectedPaint);
        
        Paint thumbPaint = new Paint();
        // Each bitmap's top-left corner is offset by half the thumb size, so the thumb is centred
        // on its position and on barY.
        canvas.drawBitmap(leftThumb, leftPos-thumbWidth/2, barY-thumbHeight/2, thumbPaint);
        canvas.drawBitmap(leftThumb, rightPos-thumbWidth/2, barY-thumbHeight/2, thumbPaint);

        Paint valuePaint = new Paint();
        valuePaint.setColor(textColor);
        valuePaint.setTextSize(textSize);
        valuePaint.setAntiAlias(true);
        valuePaint.setStrokeWidth(strokeWidth);

        // Values are printed rounded to whole numbers, starting at the thumb's left edge.
        canvas.drawText(String.format("%.0f", leftValue), leftPos-thumbWidth/2, textY, valuePaint);
        canvas.drawText(String.format("%.0f", rightValue), rightPos-thumbWidth/2, textY, valuePaint);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = measureWidth(widthMeasureSpec);
        int height = measureHeight(heightMeasureSpec);
        setMeasuredDimension(width, height);
        
        // Thumb centers stay half a thumb from each edge. Example: width 400 gives leftBound 20,
        // barLength 360, rightBound 380. Every measure pass places both thumbs at the stored values.
        leftBound = thumbWidth/2;
        barLength = width - thumbWidth;
        rightBound = barLength + thumbWidth/2;
        
        // Same formula as valueToPosition, but it takes the float values, so fractional values
        // produced by dragging keep their exact position.
        leftPos = (int) (leftBound + (leftValue - minValue) * barLength / (maxValue - minValue));
        rightPos = (int) (leftBound + (rightValue - minValue) * barLength / (maxValue - minValue));
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);
        float x = event.getX();
        int action = event.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // A press more than two thumb heights above or below the bar is refused; returning
                // false here means the view gets no further events for that gesture.
                if (Math.abs(event.getY() - barY) > thumbHeight * 2) {
                    return false;
                }
                // A press within two thumb widths of a thumb arms it for dragging; when the thumbs
                // are close together, both can be armed at once.
                if (Math.abs(x - leftPos) < thumbWidth*2) {
                    leftDragging = true;
                }
                if (Math.abs(x - rightPos) < thumbWidth*2) {
                    rightDragging = true;
                }

                // A press at least two thumb widths outside a thumb, within the bounds, makes that
                // thumb jump straight to the press point.
                if (x >= leftBound && x <= leftPos - thumbWidth*2) {
                    leftPos = (int) x;
                    updateValues();
                    postInvalidate();
                }
                
                if (x <= rightBound && x >= rightPos + thumbWidth*2) {
                    rightPos = (int) x;
                    updateValues();
                    postInvalidate();
                }
                break;

            case MotionEvent.ACTION_MOVE:
                // Moves keep the thumbs more than one thumb width apart and inside the bounds; an
                // x outside that range is ignored, and the thumb stays at its last accepted
                // position.
                if (leftDragging && x >= leftBound && x < rightPos - thumbWidth) {
                    leftPos = (int) x;
                    updateValues();
                    postInvalidate();
                }

                if (rightDragging && x > leftPos + thumbWidth && x < rightBound) {
                    rightPos = (int) x;
                    updateValues();
                    postInvalidate();
                }
                break;

            case MotionEvent.ACTION_UP:
                leftDragging = false;
                rightDragging = false;
                break;
        }
        
        // Returning true for every event other than a refused press keeps the rest of the gesture
        // coming to this view.
        return true;
    }
}
