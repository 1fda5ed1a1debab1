// Stand-in for the NetEase NIM UIKit class TimeUtil: only what this app calls; not the vendor's code.
package com.netease.nim.uikit.common.util.sys;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class TimeUtil {

    /**
     * Today: "HH:mm"; yesterday: "昨天 HH:mm"; this year: "M月d日"; earlier: "yyyy年M月d日".
     * With abbreviate false the time of day is added to the dated forms.
     */
    public static String getTimeShowString(long milliseconds, boolean abbreviate) {
        Calendar now = Calendar.getInstance();
        Calendar then = Calendar.getInstance();
        then.setTimeInMillis(milliseconds);
        Calendar startOfToday = (Calendar) now.clone();
        startOfToday.set(Calendar.HOUR_OF_DAY, 0);
        startOfToday.set(Calendar.MINUTE, 0);
        startOfToday.set(Calendar.SECOND, 0);
        startOfToday.set(Calendar.MILLISECOND, 0);
        long dayStart = startOfToday.getTimeInMillis();
        String time = format("HH:mm", milliseconds);
        if (milliseconds >= dayStart) {
            return time;
        } else if (milliseconds >= dayStart - 24L * 3600 * 1000) {
            return "昨天 " + time;
        }
        String date = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
                ? format("M月d日", milliseconds) : format("yyyy年M月d日", milliseconds);
        return abbreviate ? date : date + " " + time;
    }

    private static String format(String pattern, long milliseconds) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(milliseconds));
    }
}
