package com.media.systemadsolution

import android.util.Log
import com.media.systemadsolution.util.SkyLog

/**
 * Writes the player's log lines through SkyLog.
 */
class ServiceCallback : PlayerLogHolder.LogCallback {
    override fun onLog(priority: Int, tag: String, msg: String) {
        when (priority) {
            Log.VERBOSE -> SkyLog.v(tag, msg)
            Log.DEBUG -> SkyLog.d(tag, msg)
            Log.INFO -> SkyLog.i(tag, msg)
            Log.WARN -> SkyLog.w(tag, msg)
            else -> SkyLog.e(tag, msg)
        }
    }
}
