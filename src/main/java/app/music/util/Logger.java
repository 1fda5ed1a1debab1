/*
 * Wraps android.util.Log with varargs messages, which are joined only inside log, and with tags
 * built from class names. Every public method funnels into the private log with a level and an
 * optional Throwable.
 */
package app.music.util;

import android.util.Log;

/**
 * 日志工具：标签由类名生成（最长23个字符），消息由多段拼接；最后一段是 Throwable 时一并打印堆栈。
 */
public class Logger {

    private static final String LOG_PREFIX = "cozyou_";
    private static final int MAX_LOG_TAG_LENGTH = 23;

    public static String makeLogTag(Class<?> cls) {
        String tag = LOG_PREFIX + cls.getSimpleName();
        // Tags longer than 23 characters are cut: the prefix plus QueueMetadataUpdater makes 27
        // characters and loses the last four.
        return tag.length() > MAX_LOG_TAG_LENGTH ? tag.substring(0, MAX_LOG_TAG_LENGTH) : tag;
    }

    public static String tagFor(Class<?> cls) {
        return makeLogTag(cls);
    }

    public static void d(String tag, Object... messages) {
        log(tag, Log.DEBUG, null, messages);
    }

    public static void debug(String tag, Object... messages) {
        log(tag, Log.DEBUG, null, messages);
    }

    public static void info(String tag, Object... messages) {
        log(tag, Log.INFO, null, messages);
    }

    public static void w(String tag, Object... messages) {
        log(tag, Log.WARN, null, messages);
    }

    public static void warn(String tag, Object... messages) {
        log(tag, Log.WARN, null, messages);
    }

    public static void e(String tag, Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    public static void e(String tag, Throwable t, Object... messages) {
        log(tag, Log.ERROR, t, messages);
    }

    public static void error(String tag, Object... messages) {
        log(tag, Log.ERROR, null, messages);
    }

    public static void errorWithCause(String tag, Throwable t, Object... messages) {
        log(tag, Log.ERROR, t, messages);
    }

    public static void log(String tag, Object... messages) {
        log(tag, Log.DEBUG, null, messages);
    }

    private static void log(String tag, int level, Throwable t, Object... messages) {
        int count = messages.length;
        // 最后一段是异常时不拼进消息，而是作为堆栈打印
        if (t == null && count > 0 && messages[count - 1] instanceof Throwable) {
            t = (Throwable) messages[--count];
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // Each part goes through String.valueOf, so null prints as "null", and no separators
            // are added.
            sb.append(messages[i]);
        }
        if (t != null) {
            // The stack trace follows a newline and goes out in the same println call.
            sb.append('\n').append(Log.getStackTraceString(t));
        }
        Log.println(level, tag, sb.toString());
    }
}
