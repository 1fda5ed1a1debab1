/*
 * Service that receives OPPO push messages: it extends the NIM OPPO push service, and on each
 * start command it hands the intent to the HeyTap PushService, which delivers data messages back
 * to processMessage on this object.
 */
package com.caltato.cozyou.common.util.umengPush.platform;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.netease.nimlib.sdk.mixpush.OppoPushMessageService;

import com.heytap.mcssdk.PushService;
import com.heytap.msp.push.callback.IDataMessageCallBackService;
import com.heytap.msp.push.mode.DataMessage;

public class CozuOppoMessageService extends OppoPushMessageService implements IDataMessageCallBackService {

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Hand the incoming intent to the push SDK, which calls back into this listener
        PushService.processMessage(getApplicationContext(), intent, this);
        // START_NOT_STICKY stops the system from recreating the service with a null intent after
        // it is killed, so processMessage only ever sees real deliveries.
        return START_NOT_STICKY;
    }

    @Override
    public void processMessage(Context context, DataMessage message) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service can only be reached through started
        // intents.
        return null;
    }
}
