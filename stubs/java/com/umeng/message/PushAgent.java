// Stand-in for the Umeng push class PushAgent: only what this app calls; not the vendor's code.
// (The served com.umeng.umsdk:push 6.0.1 fails bytecode verification under Robolectric.) No push server:
// onAppStart counts the starts the app reports.
package com.umeng.message;

import android.content.Context;

public class PushAgent {

    private static PushAgent instance;
    public int appStarts;

    public static synchronized PushAgent getInstance(Context context) {
        if (instance == null) {
            instance = new PushAgent();
        }
        return instance;
    }

    public void onAppStart() {
        appStarts++;
    }
}
