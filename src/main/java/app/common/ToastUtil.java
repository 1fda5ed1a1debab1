/*
 * Shows toasts from any thread: every public method goes through one helper, which shows the toast
 * at once on the main thread and posts it to a main-looper Handler from any other thread. The
 * methods differ only in duration.
 */
package app.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

/**
 * Toast 工具：可在任意线程调用(网络回调里也会调用)，在主线程显示。
 */
public class ToastUtil {
  /**
   * Bound to the main looper when the class loads, so posted toasts always run on the UI thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  private static void toast(final Context context, final CharSequence message, final int duration) {
    // A null context or message is dropped without any message.
    if (context == null || message == null) {
      return;
    }
    // The application context is used so that a queued toast does not keep an Activity alive.
    final Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    // Off the main thread the toast is queued and appears after the main thread's current work.
    if (Looper.myLooper() == Looper.getMainLooper()) {
      Toast.makeText(appContext, message, duration).show();
    } else {
      mainHandler.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(appContext, message, duration).show();
        }
      });
    }
  }

  public static void show(Context context, CharSequence message) {
    toast(context, message, Toast.LENGTH_SHORT);
  }

  public static void showToast(Context context, CharSequence message) {
    toast(context, message, Toast.LENGTH_SHORT);
  }

  public static void showToast(Context context, CharSequence message, int duration) {
    toast(context, message, duration);
  }

  public static void showLongToast(Context context, CharSequence message) {
    toast(context, message, Toast.LENGTH_LONG);
  }

  public static void showSuccess(Context context, CharSequence message) {
    toast(context, message, Toast.LENGTH_SHORT);
  }

  public static void showError(Context context, CharSequence message) {
    // Errors use LENGTH_LONG, unlike showSuccess.
    toast(context, message, Toast.LENGTH_LONG);
  }
}
