// Stand-in for the NetEase NIM UIKit class PinYin: only what this app calls; not the vendor's code.
// The contact search it serves is not part of this app; it only remembers that it was set up.
package com.netease.nim.uikit.business.contact.core.query;

import android.content.Context;

public class PinYin {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext();
    }

    public static boolean validate() {
        return context != null;
    }
}
