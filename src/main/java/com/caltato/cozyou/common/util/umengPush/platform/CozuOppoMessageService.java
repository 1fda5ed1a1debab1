package com.caltato.cozyou.common.util.umengPush.platform;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.netease.nimlib.sdk.mixpush.OppoPushMessageService;

import g.j.a.e_2;
import g.j.b.a.b.b_2;

public class CozuOppoMessageService extends OppoPushMessageService implements b_2 {

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Hand the incoming intent to the push SDK, which calls back into this listener
        e_2.a(getApplicationContext(), intent, this);
        return START_NOT_STICKY;
    }

    @Override
    public void a(Context context, g.j.b.a.c.b_2 message) {

    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
