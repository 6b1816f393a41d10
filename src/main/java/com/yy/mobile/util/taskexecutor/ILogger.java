/*
 * Offers three levels of output; only error carries a Throwable, which Logger hands over
 * unchanged.
 */
package com.yy.mobile.util.taskexecutor;

/**
 * Receives the library's log messages once set through BasicConfigBuilder.setLogger.
 */
public interface ILogger {
    void info(String tag, String msg);

    void warn(String tag, String msg);

    void error(String tag, String msg, Throwable t);
}
