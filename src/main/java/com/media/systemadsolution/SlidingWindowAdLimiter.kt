package com.media.systemadsolution

import android.content.Context

/**
 * Allows at most [maxCalls] ad shows within any [timeRangeMillis]. Show times are wall-clock
 * millis kept in SharedPreferences under spKey, so the cap holds across restarts. Until a
 * placement sets maxCalls (it starts below 0) every request is allowed.
 */
class SlidingWindowAdLimiter(context: Context, private val spKey: String) {
    private val sp = context.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE)

    @Volatile
    var maxCalls: Int = -1

    @Volatile
    var timeRangeMillis: Long = 0

    @Synchronized
    fun isAllowed(): Boolean {
        if (maxCalls < 0) return true
        return recentShows(System.currentTimeMillis()).size < maxCalls
    }

    @Synchronized
    fun recordShow() {
        val now = System.currentTimeMillis()
        val shows = recentShows(now) + now
        sp.edit().putString(spKey, shows.joinToString(",")).apply()
    }

    private fun recentShows(now: Long): List<Long> {
        return sp.getString(spKey, "").orEmpty().split(',')
            .mapNotNull { it.toLongOrNull() }
            .filter { now - it < timeRangeMillis }
    }

    companion object {
        private const val SP_NAME = "ad_limiter"
    }
}
