/*
 * Handles vivo push callbacks on top of the NIM vivo receiver. A clicked notification becomes an
 * explicit activity launch built from the message, and a newly issued registration id is reported
 * to the Agoo NotifManager as a third-party token.
 */
package com.caltato.cozyou.common.util.umengPush.platform;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.nimlib.sdk.mixpush.VivoPushMessageReceiver;
import com.vivo.push.model.UPSNotificationMessage;

import org.android.agoo.control.NotifManager;

public class CozuVivoPushBroadcastReceiver extends VivoPushMessageReceiver {
    /**
     * Tag passed with the token so the receiving side can tell which vendor issued it.
     */
    private static final String vivoTokenSource = "VIVO_TOKEN";

    @Override
    public void onNotificationMessageClicked(Context context, UPSNotificationMessage msg) {
        try {
            String msgId = msg.getMsgId();
            String customContent = msg.getSkipContent();
            Intent newIntent = new Intent();
            // The skip content is used as the class name of an activity in this app's package. Any
            // failure in this block, such as an unknown class, is caught below and only printed.
            newIntent.setClassName(context, msg.getSkipContent());
            // NEW_TASK is needed because a receiver's context is not an activity.
            newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Both extras are copied from the message params unchanged, so the opened activity
            // reads them under the same keys.
            newIntent.putExtra("AliAgooMsgID",msg.getParams().get("AliAgooMsgID"));
            newIntent.putExtra("vivo_payload",msg.getParams().get("vivo_payload"));


            context.startActivity(newIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceiveRegId(Context context, String regId) {
        // A null context or an empty or null id is skipped, so nothing is reported until vivo
        // hands over a real id.
        if (!TextUtils.isEmpty(regId) && context != null) {
            /* token上报 */
            NotifManager notifManager = new NotifManager();
            // The manager is initialised with the application context before reporting, and a
            // fresh instance is created for each new id.
            notifManager.init(context.getApplicationContext());
            notifManager.reportThirdPushToken(regId, vivoTokenSource, "1.0.4", true);
        }
    }
}
