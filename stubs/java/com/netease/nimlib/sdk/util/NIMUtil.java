// Stand-in for the NetEase NIM SDK class NIMUtil: only what this app calls; not the vendor's code.
package com.netease.nimlib.sdk.util;

import android.app.Application;
import android.content.Context;

public class NIMUtil {

    /** True when the current process is the app's own (main) process, not a ":xxx" sub-process. */
    public static boolean isMainProcess(Context context) {
        String process = Application.getProcessName();
        return process == null || process.equals(context.getApplicationInfo().processName);
    }
}
