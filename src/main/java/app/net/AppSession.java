/*
 * Keeps process-wide session state in static fields: the current chat account, the application
 * context, a status-bar notification config and a launching flag. The setters for account, context
 * and launching flag also pass the same value to NimUIKit and AVChatKit (account is synced to the
 * UIKit), so those kits stay in step with this class. clearAccount resets only the local field.
 */
package app.net;

import android.content.Context;

import com.netease.nim.avchatkit.AVChatKit;
import com.netease.nim.uikit.api.NimUIKit;
import com.netease.nimlib.sdk.StatusBarNotificationConfig;

public class AppSession {

        private static String account;

        private static Context context;

        private static StatusBarNotificationConfig notificationConfig;

        private static boolean mainTaskLaunching;

        public static void setAccount(String a) {
            account = a;

            // 同步至UIKit
            NimUIKit.setAccount(a);
            AVChatKit.setAccount(a);
        }

        public static void clearAccount() {
            // Unlike setAccount, this does not pass anything to NimUIKit or AVChatKit.
            account = null;
        }

        public static String getAccount() {
            return account;
        }

        public static void setContext(Context ctx) {
            // Stores the application context instead of the passed one, so an Activity given here
            // is not held by this static field; AVChatKit still receives ctx as passed.
            context = ctx.getApplicationContext();
            AVChatKit.setContext(ctx);
        }

        public static Context getContext() {
            return context;
        }

        public static void setNotificationConfig(StatusBarNotificationConfig config) {
            notificationConfig = config;
        }

        public static StatusBarNotificationConfig getNotificationConfig() {
            return notificationConfig;
        }

        public static void setMainTaskLaunching(boolean launching) {
            mainTaskLaunching = launching;
            AVChatKit.setMainTaskLaunching(launching);
        }

        public static boolean isMainTaskLaunching() {
            return mainTaskLaunching;
        }
    }
