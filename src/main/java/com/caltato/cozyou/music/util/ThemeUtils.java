/*
 * Reads one color attribute from the application's theme rather than from the theme of the context
 * passed in.
 */
package com.caltato.cozyou.music.util;

import android.content.Context;
import android.content.res.TypedArray;

public class ThemeUtils {

    /** 读取当前主题里 attribute 的颜色，主题没有该属性时返回 defaultColor */
    public static int getThemeColor(Context context, int attribute, int defaultColor) {
        int themeColor = 0;
        String packageName = context.getPackageName();
        try {
            Context packageContext = context.createPackageContext(packageName, 0);
            // The new package context gets the application-level theme, so a theme set only on an
            // Activity is not consulted.
            packageContext.setTheme(context.getApplicationInfo().theme);
            TypedArray attributes = packageContext.getTheme().obtainStyledAttributes(new int[] {attribute});
            themeColor = attributes.getColor(0, defaultColor);
            attributes.recycle();
        } catch (Exception e) {
            // Any exception from creating the context or reading the attribute falls back to
            // defaultColor.
            themeColor = defaultColor;
        }
        return themeColor;
    }
}
