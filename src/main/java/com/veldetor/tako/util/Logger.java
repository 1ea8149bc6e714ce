/*
 * Logging facade with the fixed tag "tako": the verbose, debug, info and warning overloads have
 * empty bodies, so their messages are dropped and only the e overloads reach android.util.Log.
 */
package com.veldetor.tako.util;

import android.util.Log;

public class Logger {
    private static final String tag = "tako";
    private static final int LEVEL = Log.WARN;

    public static void v(String msg) {
    }

    public static void v(String TAG, String msg) {
    }

    public static void d(String msg) {
    }

    public static void d(String TAG, String msg) {
    }

    public static void d(String TAG, String msg, Throwable throwable) {
    }

    public static void i(String msg, Object... objs) {
    }

    public static void i(String msg) {
    }

    public static void i(String TAG, String msg) {
    }

    public static void i(String TAG, String msg, Throwable throwable) {
    }

    public static void w(String msg) {
    }

    public static void w(String TAG, String msg) {
    }

    public static void w(String TAG, String msg, Throwable throwable) {
    }

    /**
     * Single-argument form uses the fixed tag; the other two forms pass the caller's tag and,
     * where given, the throwable.
     */
    public static void e(String msg) {
        Log.e(tag, msg);
    }

    public static void e(String TAG, String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String TAG, String msg, Throwable throwable) {
        Log.e(TAG, msg, throwable);
    }
}
