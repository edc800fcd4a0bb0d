/*
 * Thin forwarders to android.util.Log, grouped by level. d, debug and the three-argument d log at
 * debug; i, info, important and logEvent at info; w, warn and warnThrowable at warn; every other
 * method except logMessage logs at error. logMessage picks info or debug. No filtering or
 * formatting happens here.
 */
package app.log;

import android.util.Log;

/**
 * The SDK's logging, to android.util.Log. The callers use several names for one level; each is
 * kept. A call without a tag logs under TAG.
 */
public final class Logger {
    /**
     * Tag used by the overloads that take only a Throwable.
     */
    public static final String TAG = "location";

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void important(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logEvent(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * An important message goes out at info level, any other at debug level.
     */
    public static void logMessage(String tag, String msg, boolean important) {
        // Log.println takes the priority as an argument, so logMessage(tag, msg, true) logs at
        // INFO and false logs at DEBUG.
        Log.println(important ? Log.INFO : Log.DEBUG, tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    /**
     * Log's Throwable-only overload is used, so no message text comes before the stack trace.
     */
    public static void warn(String tag, Throwable t) {
        Log.w(tag, t);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void warnThrowable(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
    }

    public static void e(Throwable t) {
        // The empty message leaves the stack trace as the whole entry.
        Log.e(TAG, "", t);
    }

    public static void error(Throwable t) {
        Log.e(TAG, "", t);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void error(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void errorWithTag(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void errorThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logError(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void exception(Throwable t) {
        Log.e(TAG, "", t);
    }

    public static void exception(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void logException(Throwable t) {
        Log.e(TAG, "", t);
    }

    public static void logException(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }

    public static void logThrowable(Throwable t) {
        Log.e(TAG, "", t);
    }

    public static void logThrowable(String tag, Throwable t) {
        Log.e(tag, "", t);
    }

    public static void printStackTrace(Throwable t) {
        Log.e(TAG, "", t);
    }
}
