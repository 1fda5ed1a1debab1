// Stand-in for the Umeng/agoo push class NotifManager: only what this app calls; not the vendor's code.
// Reports nothing to a push server; keeps the last third-party token reported.
package org.android.agoo.control;

import android.content.Context;

public class NotifManager {

    public static String lastToken;
    public static String lastTokenSource;
    private Context context;

    public void init(Context context) {
        this.context = context;
    }

    public void reportThirdPushToken(String token, String source, String version, boolean report) {
        if (context != null) {
            lastToken = token;
            lastTokenSource = source;
        }
    }
}
