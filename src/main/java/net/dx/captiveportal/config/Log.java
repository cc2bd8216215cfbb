/*
 * Static wrappers that pass each tag and message unchanged to android.util.Log at the matching
 * level (debug, info, warning, error), so app code logs through one class.
 */
package net.dx.captiveportal.config;

/**
 * 应用日志，写入安卓日志
 */
public class Log {

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
