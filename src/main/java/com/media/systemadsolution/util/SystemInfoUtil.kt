/*
 * Reads system memory figures from ActivityManager and classifies the device as low-memory by its
 * total RAM.
 */
package com.media.systemadsolution.util

import android.app.ActivityManager
import android.content.Context

object SystemInfoUtil {
    private const val TAG = "SystemInfoUtil"

    /**
     * A new MemoryInfo is filled in place on each call, so every call returns a fresh snapshot.
     */
    fun getMemoryInfo(context: Context): ActivityManager.MemoryInfo {
        val memoryInfo = ActivityManager.MemoryInfo()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        activityManager.getMemoryInfo(memoryInfo)
        return memoryInfo
    }

    // Devices with less than 1 GiB of total RAM count as low-memory
    fun isLowMemoryDevice(context: Context): Boolean {
        val totalMemory = getMemoryInfo(context).totalMem
        // The threshold is 1024³ = 1,073,741,824 bytes. apply logs the verdict together with the
        // total and then returns the same Boolean.
        return (totalMemory < 1024L * 1024 * 1024).apply { SkyLog.i(TAG, "isLowMemory:+$this current mem total:$totalMemory") }
    }
}
