// Stand-in for the NetEase NIM SDK class mixpush.OppoPushMessageService: only what this app calls; not the vendor's code.
// A plain Service; the subclass receives the push intents in onStartCommand.
package com.netease.nimlib.sdk.mixpush;

import android.app.Service;

public abstract class OppoPushMessageService extends Service {
}
