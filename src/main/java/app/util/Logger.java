/*
 * Static logging helpers that write to Android's Log at debug, info, warn or error level,
 * optionally with a throwable. Each call also hands the message to appendLog with a one-letter
 * level code.
 */
package app.util;

import android.util.Log;

import java.util.Queue;

public final class Logger {

    private static Queue<String> logs;

    public static Queue<String> getLogs() {
        return logs;
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
        // Each level method passes its first letter as the level code, for example D here and W
        // for warn.
        appendLog("D", tag, msg, null);
    }

    public static void error(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        appendLog("E", tag, msg, t);
    }


    public static void error(String tag, String msg) {
        Log.e(tag, msg);
        appendLog("E", tag, msg, null);
    }

    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, msg, t);
        appendLog("W", tag, msg, t);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
        appendLog("I", tag, msg, null);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
        appendLog("W", tag, msg, null);
    }

    // Logs are not collected
    private static void appendLog(String level, String tag, String msg, Throwable t) {
    }
}
