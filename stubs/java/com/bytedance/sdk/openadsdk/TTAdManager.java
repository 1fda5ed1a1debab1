// Stand-in for the ByteDance/Pangle ad SDK TTAdManager: only what this app calls; not the vendor's code.
// No ad network exists here: every ad request fails (onError, reported on the main thread like a real
// network answer), so the app goes on without ads.
package com.bytedance.sdk.openadsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class TTAdManager {

    public static final int ERROR_NO_AD = 20001;
    private static final String NO_AD = "no ad: no ad network in this build";

    /**
     * Every load only posts onError to the main looper, and the splash timeout is ignored; the SDK
     * fetches ads over the network.
     */
    public TTAdNative createAdNative(Context context) {
        final Handler main = new Handler(Looper.getMainLooper());
        return new TTAdNative() {
            @Override
            public void loadNativeExpressAd(AdSlot slot, final NativeExpressAdListener listener) {
                main.post(() -> listener.onError(ERROR_NO_AD, NO_AD));
            }

            @Override
            public void loadBannerExpressAd(AdSlot slot, final NativeExpressAdListener listener) {
                main.post(() -> listener.onError(ERROR_NO_AD, NO_AD));
            }

            @Override
            public void loadRewardVideoAd(AdSlot slot, final RewardVideoAdListener listener) {
                main.post(() -> listener.onError(ERROR_NO_AD, NO_AD));
            }

            @Override
            public void loadSplashAd(AdSlot slot, final SplashAdListener listener, int timeout) {
                main.post(() -> listener.onError(ERROR_NO_AD, NO_AD));
            }
        };
    }
}
