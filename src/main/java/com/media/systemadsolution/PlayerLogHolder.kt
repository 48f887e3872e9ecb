package com.media.systemadsolution

import android.util.Log

/**
 * The player's log level and sink: lines below [logLevel] are dropped.
 */
object PlayerLogHolder {
    fun interface LogCallback {
        fun onLog(priority: Int, tag: String, msg: String)
    }

    @Volatile
    var logLevel: Int = Log.INFO

    @Volatile
    var logCallback: LogCallback? = null

    fun log(priority: Int, tag: String, msg: String) {
        if (priority >= logLevel) logCallback?.onLog(priority, tag, msg)
    }
}
