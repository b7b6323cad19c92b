/*
 * Wraps android.util.Log so that verbose and debug messages print only on debuggable builds, while
 * info, warning and error messages always print. Each level has a two-argument form that passes a
 * null throwable to its three-argument form. All of them funnel into print_log, which adds any
 * stack trace to the message and writes it at the chosen severity.
 */
package com.amazon.policy.util;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

public class LogUtils {

    /**
     * Read once when the class loads, and checked only by logv and logd.
     */
    private static final boolean DBG = Build.IS_DEBUGGABLE;

    public static String getTag(Class<?> cls) {
        String className = cls.getSimpleName();
        // For example, PolicyUtils.class gives the tag "Enterprise.PolicyUtils".
        return "Enterprise." + className;
    }

    public static void logv(String tag, String msg) {
        logv(tag, msg, null);
    }

    public static void logv(String tag, String msg, Throwable tr) {
        if (DBG) {
            print_log(Log.VERBOSE, tag, msg, tr);
        }
    }

    public static void logd(String tag, String msg) {
        logd(tag, msg, null);
    }

    public static void logd(String tag, String msg, Throwable tr) {
        if (DBG) {
            print_log(Log.DEBUG, tag, msg, tr);
        }
    }

    public static void logi(String tag, String msg) {
        logi(tag, msg, null);
    }

    public static void logi(String tag, String msg, Throwable tr) {
        print_log(Log.INFO, tag, msg, tr);
    }

    public static void logw(String tag, String msg) {
        logw(tag, msg, null);
    }

    public static void logw(String tag, String msg, Throwable tr) {
        print_log(Log.WARN, tag, msg, tr);
    }

    public static void loge(String tag, String msg) {
        loge(tag, msg, null);
    }

    public static void loge(String tag, String msg, Throwable tr) {
        print_log(Log.ERROR, tag, msg, tr);
    }

    private static void print_log(int severity, String tag, String msg, Throwable tr) {
        // A null throwable yields an empty string here, so the message is printed unchanged.
        String stackStr = Log.getStackTraceString(tr);
        if (!TextUtils.isEmpty(stackStr)) {
            msg += "\n" + stackStr;
        }
        Log.println(severity, tag, msg);
    }

}
