// Stand-in for the WeChat app behind the WeChat Open SDK's IWXAPI: not the vendor's code.
// sendReq(PayReq) "opens WeChat": for a while it waits for its user to pay the prepay order, which only a test's own
// call does (WXAPIFactory.paidPrepayIds); then it answers the app's <package>.wxapi.WXPayEntryActivity with errCode 0
// (paid) or -2 (not paid, the user left WeChat). handleIntent accepts only answers this stand-in issued.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

class StandInWXAPI implements IWXAPI {

    static final String EXTRA_ERR_CODE = "_wxapi_baseresp_errcode";
    static final String EXTRA_TICKET = "_wxapi_ticket";
    /** How long "WeChat" waits for the payment before the user gives up. */
    static final long WAIT_MS = 3000;

    private static final Set<String> issued = ConcurrentHashMap.newKeySet();
    private final Context context;

    StandInWXAPI(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public boolean sendReq(BaseReq req) {
        // Only a PayReq is served in this stub: any other request returns false and nothing is
        // sent. The SDK also sends other kinds of request to WeChat.
        if (!(req instanceof PayReq)) {
            return false;
        }
        WXAPIFactory.lastPayReq = (PayReq) req;
        final String prepayId = ((PayReq) req).prepayId;
        Thread wechat = new Thread(new Runnable() {
            @Override
            public void run() {
                long end = System.currentTimeMillis() + WAIT_MS;
                boolean paid = WXAPIFactory.paidPrepayIds.contains(prepayId);
                while (!paid && System.currentTimeMillis() < end) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        break;
                    }
                    paid = WXAPIFactory.paidPrepayIds.contains(prepayId);
                }
                String ticket = UUID.randomUUID().toString();
                issued.add(ticket);
                final Intent answer = new Intent();
                answer.setClassName(context, context.getPackageName() + ".wxapi.WXPayEntryActivity");
                answer.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                answer.putExtra(EXTRA_ERR_CODE, paid ? 0 : -2);
                answer.putExtra(EXTRA_TICKET, ticket);
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        context.startActivity(answer);
                    }
                });
            }
        }, "wechat-stand-in");
        wechat.setDaemon(true);
        wechat.start();
        return true;
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        String ticket = intent == null ? null : intent.getStringExtra(EXTRA_TICKET);
        if (ticket == null || !issued.remove(ticket)) {
            return false;
        }
        PayResp resp = new PayResp();
        resp.errCode = intent.getIntExtra(EXTRA_ERR_CODE, -2);
        handler.onResp(resp);
        return true;
    }
}
