/*
 * Holds the process-wide debug flag, false until BasicConfigBuilder.apply() sets it.
 */
package com.yy.mobile.config

object ConfigManager {
    var isDebuggable = false
}
