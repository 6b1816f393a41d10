/*
 * Collects optional settings for debug mode, the logger, the normal and IO thread pools and their
 * warning strategies, then writes them into global singletons in one apply() call. Every field
 * starts as null, which means "leave the current global value alone", so apply() changes only what
 * a setter was called for. Setters return the builder for chaining and have no effect until
 * apply() runs. apply() can run again and re-applies every value set so far.
 */
package com.yy.mobile.config

import com.yy.mobile.util.taskexecutor.ILogger
import com.yy.mobile.util.taskexecutor.IWarningStrategy
import com.yy.mobile.util.taskexecutor.Logger
import com.yy.mobile.util.taskexecutor.ThreadMonitor
import com.yy.mobile.util.taskexecutor.YYTaskExecutor

import java.util.concurrent.TimeUnit

/**
 * Holds no pool references itself. apply() looks the pools up through YYTaskExecutor each time, so
 * it reaches whichever pools exist at that moment.
 */
class BasicConfigBuilder {
    private var isDebug: Boolean? = null
    private var logger: ILogger? = null

    private var normalWarningStrategy: IWarningStrategy? = null
    private var ioWarningStrategy: IWarningStrategy? = null

    private var normalCorePoolSize: Int? = null
    private var normalMaximumPoolSize: Int? = null
    /**
     * The keep-alive time and its unit are stored separately, but one setter fills both, and
     * apply() uses them only as a pair.
     */
    private var normalKeepAliveTime: Long? = null
    private var normalKeepAliveTimeUnit: TimeUnit? = null

    private var ioCorePoolSize: Int? = null
    private var ioMaximumPoolSize: Int? = null
    private var ioKeepAliveTime: Long? = null
    private var ioKeepAliveTimeUnit: TimeUnit? = null

    private var isColdLoading: Boolean? = null
    private var isTrackOpen: Boolean? = null

    fun isDebug(isDebug: Boolean): BasicConfigBuilder {
        this.isDebug = isDebug
        return this
    }

    fun setLogger(logger: ILogger): BasicConfigBuilder {
        this.logger = logger
        return this
    }

    fun setNormalWarningStrategy(warningStrategy: IWarningStrategy): BasicConfigBuilder {
        this.normalWarningStrategy = warningStrategy
        return this
    }

    fun setIoWarningStrategy(warningStrategy: IWarningStrategy): BasicConfigBuilder {
        this.ioWarningStrategy = warningStrategy
        return this
    }

    fun setNormalCorePoolSize(corePoolSize: Int): BasicConfigBuilder {
        this.normalCorePoolSize = corePoolSize
        return this
    }

    fun setNormalMaximumPoolSize(maximumPoolSize: Int): BasicConfigBuilder {
        this.normalMaximumPoolSize = maximumPoolSize
        return this
    }

    fun setNormalKeepAliveTime(time: Long, timeUnit: TimeUnit): BasicConfigBuilder {
        this.normalKeepAliveTime = time
        this.normalKeepAliveTimeUnit = timeUnit
        return this
    }

    fun setIoCorePoolSize(corePoolSize: Int): BasicConfigBuilder {
        this.ioCorePoolSize = corePoolSize
        return this
    }

    fun setIoMaximumPoolSize(maximumPoolSize: Int): BasicConfigBuilder {
        this.ioMaximumPoolSize = maximumPoolSize
        return this
    }

    fun setIoKeepAliveTime(time: Long, timeUnit: TimeUnit): BasicConfigBuilder {
        this.ioKeepAliveTime = time
        this.ioKeepAliveTimeUnit = timeUnit
        return this
    }

    fun isColdLoading(isColdLoading: Boolean): BasicConfigBuilder {
        this.isColdLoading = isColdLoading
        return this
    }

    fun isTrackOpen(isTrackOpen: Boolean): BasicConfigBuilder {
        this.isTrackOpen = isTrackOpen
        return this
    }

    /**
     * Writes each non-null setting to its global target, and any target whose setting is null
     * keeps its value. Calling apply() on a fresh builder therefore changes nothing.
     */
    fun apply() {
        isDebug?.apply {
            ConfigManager.isDebuggable = this
        }

        logger?.apply {
            Logger.setLogger(this)
        }

        // Both parts are checked because the pool call needs a time and a unit. The setter fills
        // them together, so they are either both null or both set.
        if (normalKeepAliveTime != null && normalKeepAliveTimeUnit != null) {
            YYTaskExecutor.getNormalThreadPool().setKeepAliveTime(normalKeepAliveTime!!, normalKeepAliveTimeUnit!!)
        }

        normalCorePoolSize?.apply {
            YYTaskExecutor.getNormalThreadPool().corePoolSize = this
        }

        normalMaximumPoolSize?.apply {
            YYTaskExecutor.getNormalThreadPool().maximumPoolSize = this
        }

        if (ioKeepAliveTime != null && ioKeepAliveTimeUnit != null) {
            YYTaskExecutor.getIOThreadPool().setKeepAliveTime(ioKeepAliveTime!!, ioKeepAliveTimeUnit!!)
        }

        ioCorePoolSize?.apply {
            YYTaskExecutor.getIOThreadPool().corePoolSize = this
        }

        ioMaximumPoolSize?.apply {
            YYTaskExecutor.getIOThreadPool().maximumPoolSize = this
        }

        // Cold loading and tracking are global switches on YYTaskExecutor, not per-pool settings.
        isColdLoading?.apply {
            YYTaskExecutor.isColdLoading = this
        }

        isTrackOpen?.apply {
            YYTaskExecutor.isTrackOpen = this
        }

        // Replacing a strategy changes the object that ThreadMonitor forwards to, so any queue
        // limit the old strategy had raised is dropped along with it.
        normalWarningStrategy?.apply {
            ThreadMonitor.normalWarningStrategy = this
        }

        ioWarningStrategy?.apply {
            ThreadMonitor.ioWarningStrategy = this
        }
    }
}
