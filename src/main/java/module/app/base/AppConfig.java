/*
 * Builds the IM SDK's options and puts its storage in a "nim" folder under the cache directory.
 * One status-bar notification config object is both placed in the options and handed to
 * AppSession, so both hold the same instance.
 */
package module.app.base;

import android.content.Context;

import com.netease.nimlib.sdk.SDKOptions;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;

import app.net.AppSession;

/**
 * 云信 SDK 与 UIKit 的配置。
 */
public class AppConfig {

    /**
     * 应用缓存目录：有外部缓存目录用外部的，否则用内部的。
     */
    public static String getCacheDir(Context context) {
        java.io.File dir = context.getExternalCacheDir();
        if (dir == null) {
            dir = context.getCacheDir();
        }
        // Returns an absolute path, so callers append subpaths with "/", as getSdkOptions does.
        return dir.getAbsolutePath();
    }

    /**
     * SDK 选项：数据目录放在缓存目录下；状态栏提醒配置同时交给 AppSession(登录后
     * LoginHelper.initNotificationConfig 在账号没有自己的配置时使用它)。
     */
    public static SDKOptions getSdkOptions(Context context) {
        SDKOptions options = new SDKOptions();
        options.sdkStorageRootPath = getCacheDir(context) + "/nim";
        StatusBarNotificationConfig config = new StatusBarNotificationConfig();
        options.statusBarNotificationConfig = config;
        AppSession.setNotificationConfig(config);
        return options;
    }
}
