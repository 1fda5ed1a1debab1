/*
 * Passes the Context to the AppContext singleton, which keeps its application Context.
 */
package module.app.base.util;

import android.content.Context;

import module.activity.stack.AppContext;

/**
 * 公共初始化：Activity 栈使用的应用 Context。
 */
public class CommonInit {

    public static void init(Context context) {
        AppContext.getInstance().init(context);
    }
}
