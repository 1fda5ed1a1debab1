// Stand-in for the NetEase NIM SDK class StatusBarNotificationConfig: only what this app calls; not the vendor's code.
package com.netease.nimlib.sdk;

public class StatusBarNotificationConfig {
}
