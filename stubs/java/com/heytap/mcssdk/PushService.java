// Stand-in for the HeyTap (OPPO) push dispatcher in com.heytap.mcssdk: only what this app calls; not the vendor's code.
// Reads a push intent and calls processMessage only when the intent carries a data message.
package com.heytap.mcssdk;

import android.content.Context;
import android.content.Intent;

import com.heytap.msp.push.callback.IDataMessageCallBackService;
import com.heytap.msp.push.mode.DataMessage;

public class PushService {

    private static final String EXTRA_CONTENT = "content";

    public static void processMessage(Context context, Intent intent, IDataMessageCallBackService callback) {
        if (intent == null || callback == null || !intent.hasExtra(EXTRA_CONTENT)) {
            return;
        }
        // The DataMessage handed on is always empty in this stub; the real SDK fills it from the
        // intent.
        callback.processMessage(context, new DataMessage());
    }
}
