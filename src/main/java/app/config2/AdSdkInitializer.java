/*
 * Holds one TTAdManager that is created on first use; init and getAdManager both create it if it
 * is missing, so calling init first is not required.
 */
package app.config2;

import android.content.Context;

import com.bytedance.sdk.openadsdk.TTAdManager;

/**
 * 广告 SDK 的初始化与 TTAdManager 的持有者(广告 SDK 是替身：不加载任何广告)。
 */
public class AdSdkInitializer {
    private static TTAdManager adManager;

    public static void init(Context context) {
        if (adManager == null) {
            adManager = new TTAdManager();
        }
    }

    public static TTAdManager getAdManager() {
        if (adManager == null) {
            adManager = new TTAdManager();
        }
        return adManager;
    }
}
