/*
 * Draws text one character per square cell, filling each column from top to bottom and placing
 * columns from right to left. A new column starts whenever the available height runs out.
 * onMeasure asks for a single column tall enough for every character, then widens the view by as
 * many columns as the granted height requires. onDraw uses the same row count, so layout and
 * drawing agree.
 */
package com.caltato.cozyou.common.ui.VerticalTextView;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * 竖排文字：从上到下排成一列，列从右往左排；高度受限时换到下一列
 */
public class VerticalTextView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private String text = "";

    public VerticalTextView(Context context) {
        this(context, null);
    }

    public VerticalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.parseColor("#333333"));
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 15, getResources().getDisplayMetrics()));
    }

    public void setText(String text) {
        this.text = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    private float cellSize() {
        // At the default 15sp on a density-2 screen with font scale 1, the text size is 30px and
        // each cell is 39px.
        return paint.getTextSize() * 1.3f;
    }

    private int rowsPerColumn(int height) {
        int rows = (int) ((height - getPaddingTop() - getPaddingBottom()) / cellSize());
        // At least one row, so a view shorter than one cell still lays out and the column count
        // never divides by zero.
        return Math.max(1, rows);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Empty text measures as one cell, so the view never collapses to zero size.
        int length = Math.max(1, text.length());
        int wantedHeight = (int) (length * cellSize()) + getPaddingTop() + getPaddingBottom();
        int height = resolveSize(wantedHeight, heightMeasureSpec);
        // Ceiling division. With 39px cells and 390px of content height there are 10 rows, so 25
        // characters need 3 columns and a wanted width of 117px plus padding.
        int columns = (length + rowsPerColumn(height) - 1) / rowsPerColumn(height);
        int wantedWidth = (int) (columns * cellSize()) + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(wantedWidth, widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = cellSize();
        // Uses the laid-out height, which normally matches the height onMeasure resolved.
        int rows = rowsPerColumn(getHeight());
        for (int i = 0; i < text.length(); i++) {
            int column = i / rows;
            int row = i % rows;
            // Columns count leftward from the right padding edge; the half-gap term centres the
            // glyph horizontally in its cell.
            float x = getWidth() - getPaddingRight() - (column + 1) * cell + (cell - paint.getTextSize()) / 2;
            // y is the text baseline, placed at the bottom of the cell minus the same half gap.
            float y = getPaddingTop() + (row + 1) * cell - (cell - paint.getTextSize()) / 2;
            canvas.drawText(text, i, i + 1, x, y, paint);
        }
    }
}
