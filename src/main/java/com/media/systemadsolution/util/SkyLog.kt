package com.media.systemadsolution.util

import android.util.Log

/**
 * The module's logger: writes through android.util.Log, dropping every line below [setLevel]'s
 * level.
 */
object SkyLog : ILogger {

    enum class LogLevel(val priority: Int) {
        VERBOSE(Log.VERBOSE), DEBUG(Log.DEBUG), INFO(Log.INFO), WARN(Log.WARN), ERROR(Log.ERROR)
    }

    @Volatile
    private var level = LogLevel.VERBOSE

    fun setLevel(level: LogLevel) {
        this.level = level
    }

    private fun log(priority: Int, tag: String, msg: String, tr: Throwable?) {
        if (priority < level.priority) return
        Log.println(priority, tag, if (tr == null) msg else msg + '\n' + Log.getStackTraceString(tr))
    }

    override fun v(tag: String, msg: String) = log(Log.VERBOSE, tag, msg, null)

    override fun v(tag: String, msg: String, tr: Throwable?) = log(Log.VERBOSE, tag, msg, tr)

    override fun d(tag: String, msg: String) = log(Log.DEBUG, tag, msg, null)

    override fun d(tag: String, msg: String, tr: Throwable?) = log(Log.DEBUG, tag, msg, tr)

    override fun i(tag: String, msg: String) = log(Log.INFO, tag, msg, null)

    override fun i(tag: String, msg: String, tr: Throwable?) = log(Log.INFO, tag, msg, tr)

    override fun w(tag: String, msg: String) = log(Log.WARN, tag, msg, null)

    override fun w(tag: String, msg: String, tr: Throwable?) = log(Log.WARN, tag, msg, tr)

    override fun e(tag: String, msg: String) = log(Log.ERROR, tag, msg, null)

    override fun e(tag: String, msg: String, tr: Throwable?) = log(Log.ERROR, tag, msg, tr)
}
