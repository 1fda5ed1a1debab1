// Stand-in for the WeChat Open SDK class WXAPIFactory: only what this app calls; not the vendor's code.
// What tests can see / feed: the last pay request the app sent to "WeChat", and the prepay ids its user paid there.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;

import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WXAPIFactory {

    public static volatile PayReq lastPayReq;
    public static final Set<String> paidPrepayIds = ConcurrentHashMap.newKeySet();

    /**
     * The appId, and checkSignature in the overload below, are ignored here, unlike in the SDK's
     * factory.
     */
    public static IWXAPI createWXAPI(Context context, String appId) {
        return new StandInWXAPI(context);
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return new StandInWXAPI(context);
    }
}
