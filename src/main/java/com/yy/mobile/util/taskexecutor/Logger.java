/*
 * Routes all output through one static ILogger slot; setting null returns output to
 * android.util.Log.
 */
package com.yy.mobile.util.taskexecutor;

import android.util.Log;

/**
 * Sends each message to the ILogger that was set, else to android.util.Log.
 */
public class Logger {

    /**
     * Volatile so that a logger set on one thread is used by pool threads at once.
     */
    private static volatile ILogger sLogger;

    public static void setLogger(ILogger logger) {
        sLogger = logger;
    }

    public static void info(String tag, String msg) {
        // Read once into a local, so a setLogger(null) between the check and the call cannot cause
        // a NullPointerException.
        ILogger logger = sLogger;
        if (logger != null) {
            logger.info(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void warn(String tag, String msg) {
        ILogger logger = sLogger;
        if (logger != null) {
            logger.warn(tag, msg);
        } else {
            Log.w(tag, msg);
        }
    }

    public static void error(String tag, String msg, Throwable t) {
        ILogger logger = sLogger;
        if (logger != null) {
            logger.error(tag, msg, t);
        } else {
            Log.e(tag, msg, t);
        }
    }
}
