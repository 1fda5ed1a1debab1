// Stand-in for the NetEase NIM SDK class SDKOptions: only what this app calls; not the vendor's code.
package com.netease.nimlib.sdk;

public class SDKOptions {
    public String sdkStorageRootPath;
    public StatusBarNotificationConfig statusBarNotificationConfig;
}
