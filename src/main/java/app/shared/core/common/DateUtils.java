/*
 * Formats a date as year-month-day text in the device's default locale.
 */
package app.shared.core.common;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期格式化(VIP 有效期等)。
 */
public class DateUtils {

    public static String formatDate(Date date) {
        // A new formatter is built on each call, so no SimpleDateFormat instance is shared between
        // threads.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(date);
    }
}
