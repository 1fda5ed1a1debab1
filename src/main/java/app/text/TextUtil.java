/*
 * Limits a TextView to a given number of lines and ends any overflow with an ellipsis.
 */
package app.text;

import android.text.TextUtils;
import android.widget.TextView;

public class TextUtil {

    /**
     * 内容最多显示maxLines行，超出部分以省略号结尾
     */
    public static void limitLines(TextView textView, int maxLines) {
        textView.setMaxLines(maxLines);
        textView.setEllipsize(TextUtils.TruncateAt.END);
    }
}
