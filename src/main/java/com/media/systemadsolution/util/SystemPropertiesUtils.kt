/*
 * Reads and writes Android system properties by calling android.os.SystemProperties through
 * Reflector. Any exception is logged with SkyLog, and reads then return the caller's default
 * value.
 */
package com.media.systemadsolution.util

import kotlin.jvm.JvmOverloads

object SystemPropertiesUtils {
    private const val TAG = "SystemPropertiesUtils"

    /**
     * JvmOverloads also gives Java callers a get(key) overload. getBoolean lacks this annotation,
     * so Java code must pass both arguments.
     */
    @JvmOverloads
    fun get(key: String, defaultValue: String = ""): String {
        try {
            return Reflector.on("android.os.SystemProperties")
                .method("get", String::class.java, String::class.java)
                .call(key, defaultValue)
        } catch (e: Exception) {
            SkyLog.e(TAG, "get error", e)
        }
        return defaultValue
    }

    fun getBoolean(key: String, defaultValue: Boolean = false): Boolean {
        try {
            return Reflector.on("android.os.SystemProperties")
                .method("getBoolean", String::class.java, Boolean::class.javaPrimitiveType)
                .call(key, defaultValue)
        } catch (e: Exception) {
            SkyLog.e(TAG, "getBoolean error", e)
        }
        return defaultValue
    }

    fun set(key: String, value: String) {
        try {
            return Reflector.on("android.os.SystemProperties")
                .method("set", String::class.java, String::class.java)
                .call(key, value)
        } catch (e: Exception) {
            SkyLog.e(TAG, "get error", e)
        }
    }
}
