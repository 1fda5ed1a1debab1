/*
 * Counts launches in the "stats" preferences. Each start() reads launch_count, writes it back plus
 * one and stamps last_launch with the current time in milliseconds.
 */
package module.app.base.stats.tracker;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 启动统计：启动次数与最近一次启动时间，保存在 "stats" 中。
 */
public class StatsTracker {
    private final Context context;

    public StatsTracker(Context context) {
        this.context = context.getApplicationContext();
    }

    public void start() {
        SharedPreferences prefs = context.getSharedPreferences("stats", 0);
        prefs.edit()
                .putInt("launch_count", prefs.getInt("launch_count", 0) + 1)
                .putLong("last_launch", System.currentTimeMillis())
                .apply();
    }
}
