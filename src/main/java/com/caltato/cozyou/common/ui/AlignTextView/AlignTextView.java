/*
 * Draws a TextView's plain String text line by line, spreading each wrapped line's leftover width
 * evenly between its characters so the line fills the padded width. onDraw walks the Layout's
 * lines and hands full lines to drawAlignedLine, while the last line, an ellipsized line, or
 * non-String text is drawn without spreading. The justified flag only decides whether a
 * single-line text is spread; in multi-line text every line but the last is spread either way.
 * setTextColor keeps the paint used for the manual drawing in step with the view's color.
 */
package com.caltato.cozyou.common.ui.AlignTextView;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.caltato.cozyou.R;

public class AlignTextView extends AppCompatTextView {
    private boolean justified;

    public AlignTextView(Context context) {
        this(context, null);
    }

    public AlignTextView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AlignTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.AlignTextView);
        // Index 0 is the first attribute of the AlignTextView styleable; when it is absent the
        // flag stays false.
        justified = ta.getBoolean(0, false);
        ta.recycle();
        // Re-applying the current color runs the override below, so getPaint() carries that color
        // before the first manual drawText.
        setTextColor(getCurrentTextColor());
    }

    /**
     * The free width is split over length minus one gaps. Example: measured width 300, padding 10
     * on each side, a 5-character line measuring 200 gives (300 - 200 - 20) / 4 = 20 px added
     * after each character.
     */
    private void drawAlignedLine(Canvas canvas, String line, float baseline, float lineWidth) {
        if (line.length() < 1) {
            return;
        }

        float startX = getPaddingLeft();
        boolean isLastLineEndWithNewLine = line.charAt(line.length() - 1) == '\n';
        int spaceNumber = line.length() - 1;
        
        // A line ending in a newline closes a paragraph and is drawn unspaced; a single character
        // has no gap, which also avoids dividing by zero.
        if (isLastLineEndWithNewLine || spaceNumber == 0) {
            canvas.drawText(line, startX, baseline, getPaint());

        } else {
            // 把剩余宽度平均分到字符间隙
            float space = (getMeasuredWidth() - lineWidth - getPaddingLeft() - getPaddingRight()) / spaceNumber;
            for (int i = 0; i < line.length(); i++) {
                String c = String.valueOf(line.charAt(i));
                float cw = StaticLayout.getDesiredWidth(c, getPaint());
                canvas.drawText(c, startX, baseline, getPaint());
                startX += cw + space;
            }
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        CharSequence text = getText();
        if (!(text instanceof String)) {
            super.onDraw(canvas);
            return;
        }

        String content = (String) text;
        Layout layout = getLayout();
        if (layout == null) {
            return;
        }

        for (int i = 0; i < layout.getLineCount(); i++) {
            // Layout baselines are measured from the top of the text area, so the top padding is
            // added to reach view coordinates.
            int baseline = layout.getLineBaseline(i) + getPaddingTop();
            int start = layout.getLineStart(i);
            int end = layout.getLineEnd(i);
            if (justified && (layout.getLineCount() == 1)) {
                String line = content.substring(start, end);
                float lineWidth = StaticLayout.getDesiredWidth(content, start, end, getPaint());
                drawAlignedLine(canvas, line, baseline, lineWidth);

            } else if (layout.getEllipsisCount(i) > 0) {
                // 被省略的行最多保留 15 个字符再加省略号
                String ellipsized = content.substring(start, end);
                
                String ellipsis;
                if(ellipsized.length() < 16)
                    ellipsis = ellipsized + "...";
                else
                    ellipsis = ellipsized.substring(0, 15) + "...";
                canvas.drawText(ellipsis, getPaddingLeft(), baseline, getPaint());
                return;

            } else if (i == layout.getLineCount() - 1) {
                // The last line runs to the end of the content and is drawn left-aligned without
                // spreading, which also ends the loop.
                String line = content.substring(start);
                canvas.drawText(line, getPaddingLeft(), baseline, getPaint());
                return;

            } else {
                String line = content.substring(start, end);
                float lineWidth = StaticLayout.getDesiredWidth(content, start, end, getPaint());
                drawAlignedLine(canvas, line, baseline, lineWidth);
            }
        }
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
        getPaint().setColor(color);
    }
}
