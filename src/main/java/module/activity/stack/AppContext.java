/*
 * Process-wide singleton that keeps the application Context, an ordered list of live Activities
 * and the current top Activity. Activities are appended in the order they are added, without
 * duplicates. When the top one is removed, the last one still listed takes its place, so the
 * list's tail acts as the stack top. getContext prefers the stored application Context and falls
 * back to the top Activity's before init runs.
 */
package module.activity.stack;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * 进程内的应用 Context 与 Activity 栈(由 CozyouApplication 的生命周期回调维护)。
 */
public class AppContext {
    private static final AppContext instance = new AppContext();

    private Context context;
    private Activity topActivity;
    private final List<Activity> activities = new ArrayList<>();
    /** 正在音视频通话中(MatchActivity 用它避免再发起一次通话) */
    public boolean inCall;

    public static AppContext getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * 应用 Context；init 之前退回到栈顶 Activity 的应用 Context。
     */
    public Context getContext() {
        if (context == null && topActivity != null) {
            return topActivity.getApplicationContext();
        }
        return context;
    }

    public synchronized void addActivity(Activity activity) {
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        activities.remove(activity);
        if (topActivity == activity) {
            // Example: with list [A, B, C] and top C, removing C leaves [A, B] and top becomes B;
            // removing the only Activity leaves top null.
            topActivity = activities.isEmpty() ? null : activities.get(activities.size() - 1);
        }
    }

    public void setTopActivity(Activity activity) {
        topActivity = activity;
    }

    /**
     * 栈顶(最近创建/启动/恢复)的 Activity。
     */
    public Activity getCurrentActivity() {
        return topActivity;
    }
}
