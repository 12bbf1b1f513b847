/*
 * Static wrappers that send debug, error and info text to Android's log under one tag; the
 * two-argument log joins message and detail with no separator.
 */
package com.melvolix.game20160908092000;

import android.util.Log;

// 日志输出
public class GSBaseLog {
    public static final String kTag = "GameLauncher";

    public static void debug(String message) {
        Log.d(kTag, message);
    }

    public static void error(String message) {
        Log.e(kTag, message);
    }

    public static void log(String message) {
        Log.i(kTag, message);
    }

    public static void log(String message, String detail) {
        Log.i(kTag, message + detail);
    }
}
