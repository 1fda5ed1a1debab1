/*
 * Passes one Context to both the network session holder and the activity-stack context singleton
 * in a single startup call.
 */
package app.common;

import android.content.Context;

import app.net.AppSession;
import module.activity.stack.AppContext;

/**
 * 启动页(同意隐私协议后)的初始化：会话与 Activity 栈使用的应用 Context。
 * 进程由系统重建、Application 之外的入口先运行时也能拿到 Context。
 */
public class AppStartup {

  public static void init(Context context) {
    AppSession.setContext(context);
    AppContext.getInstance().init(context);
  }
}
