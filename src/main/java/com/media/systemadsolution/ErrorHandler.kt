package com.media.systemadsolution

import com.media.systemadsolution.util.SkyLog

/**
 * Logs a network error and hands it back, for NetworkHandler to throw or return.
 */
class ErrorHandler {
    fun handleError(throwable: Throwable): Throwable {
        SkyLog.e(TAG, "network error: ${throwable.message}", throwable)
        return throwable
    }

    companion object {
        private const val TAG = "ErrorHandler"
    }
}
