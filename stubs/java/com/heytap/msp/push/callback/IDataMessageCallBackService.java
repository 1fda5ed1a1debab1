// Stand-in for the HeyTap (OPPO) push interface IDataMessageCallBackService: only what this app calls; not the vendor's code.
package com.heytap.msp.push.callback;

import android.content.Context;

import com.heytap.msp.push.mode.DataMessage;

public interface IDataMessageCallBackService {

    void processMessage(Context context, DataMessage message);
}
