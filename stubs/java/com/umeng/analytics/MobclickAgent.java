// Stand-in for the Umeng analytics class MobclickAgent: only what this app calls; not the vendor's code.
// (The served com.umeng.umsdk:common 9.8.9 fails bytecode verification under Robolectric.) Sends nothing;
// keeps the page the app last reported resumed, null after its pause.
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static Context resumed;

    public static void onResume(Context context) {
        resumed = context;
    }

    public static void onPause(Context context) {
        if (resumed == context) {
            resumed = null;
        }
    }
}
