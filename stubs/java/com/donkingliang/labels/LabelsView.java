// Stand-in for the LabelsView library view (com.donkingliang.labels): only what this app calls; not the vendor's code.
// A ViewGroup that lays out one TextView per label in wrapping rows, at most maxLines rows.
package com.donkingliang.labels;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

public class LabelsView extends ViewGroup {

    public interface OnLabelClickListener {
        void onLabelClick(TextView label, Object data, int position);
    }

    private final int gap;
    private int maxLines;
    private int shown; // labels that fit into maxLines rows
    private OnLabelClickListener listener;

    public LabelsView(Context context) {
        this(context, null);
    }

    public LabelsView(Context context, AttributeSet attrs) {
        // attrs goes only to ViewGroup. The library's own XML attributes, such as label text size,
        // colour, background and max lines, are not read, so labels get the fixed style set in
        // setLabels.
        super(context, attrs);
        gap = dp(6);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setLabels(List<String> labels) {
        removeAllViews();
        if (labels == null) return;
        for (int i = 0; i < labels.size(); i++) {
            final TextView label = new TextView(getContext());
            final String text = labels.get(i);
            final int position = i;
            label.setText(text);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setTextColor(Color.DKGRAY);
            label.setPadding(dp(8), dp(3), dp(8), dp(3));
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(12));
            background.setStroke(dp(1), Color.LTGRAY);
            label.setBackground(background);
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) listener.onLabelClick(label, text, position);
                }
            });
            addView(label);
        }
    }

    /** At most this many rows are shown; 0 or less means no limit. */
    public void setMaxLines(int maxLines) {
        this.maxLines = maxLines;
        requestLayout();
    }

    public void setOnLabelClickListener(OnLabelClickListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        boolean unbounded = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED;
        int lines = 0, x = 0, lineHeight = 0, height = 0, widest = 0;
        shown = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth();
            if (lines == 0 || (!unbounded && x > 0 && x + w > maxWidth)) {
                if (maxLines > 0 && lines == maxLines) break;
                height += (lines > 0 ? gap : 0) + lineHeight;
                lines++;
                x = 0;
                lineHeight = 0;
            }
            shown++;
            x += w + gap;
            widest = Math.max(widest, x - gap);
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
        height += lineHeight;
        setMeasuredDimension(resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), lineHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (i >= shown) {
                child.layout(0, 0, 0, 0);
                continue;
            }
            int w = child.getMeasuredWidth();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += lineHeight + gap;
                lineHeight = 0;
            }
            child.layout(x, y, x + w, y + child.getMeasuredHeight());
            x += w + gap;
            lineHeight = Math.max(lineHeight, child.getMeasuredHeight());
        }
    }
}
