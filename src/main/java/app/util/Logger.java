/*
 * A thin wrapper over android.util.Log. A static flag set by init gates debug and log, which write
 * at debug level. Every other method writes at info, warn or error level whatever the flag says.
 * Several methods are synonyms at the same level: i and info, e and error, and the three that take
 * a Throwable.
 */
package app.util;

import android.content.Context;
import android.util.Log;

/** Writes the app's log lines to android.util.Log; debug lines only when init turned them on. */
public class Logger {
    /**
     * False until init runs, so debug lines are dropped before then.
     */
    private static boolean debugEnabled;

    public static void init(Context context, boolean debugEnabled) {
        Logger.debugEnabled = debugEnabled;
    }

    public static void debug(String tag, String message) {
        if (debugEnabled) Log.d(tag, message);
    }

    public static void log(String tag, String message) {
        if (debugEnabled) Log.d(tag, message);
    }

    /**
     * Passing the throwable lets Log append its stack trace.
     */
    public static void log(String tag, String message, Throwable throwable) {
        if (debugEnabled) Log.d(tag, message, throwable);
    }

    public static void i(String tag, String message) {
        Log.i(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void e(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void exception(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        Log.e(tag, message, throwable);
    }
}
