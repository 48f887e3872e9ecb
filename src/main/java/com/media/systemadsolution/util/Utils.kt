/*
 * Gathers device helpers: file reading, Wi-Fi settings launch, a lasting device ID, layout
 * direction and hardware identity strings. The identity getters read system properties through
 * SystemPropertiesUtils, and getDeviceID keeps its value in SpHelper.
 */
package com.media.systemadsolution.util

import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.provider.Settings
import android.view.View
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.util.UUID

object Utils {
    private const val TAG = "Utils"

    // URL-encodes the value when it contains control or non-ASCII characters
    private fun encodeValue(value: String): String {
        val strLen: Int = value.length
        for (i in 0 until strLen) {
            val p: Char = value[i]
            // Tab is exempt, but other chars up to 0x1F and anything from 0x7F trigger encoding.
            // The whole string is then encoded, so "é x" becomes "%C3%A9+x", while "a\tb" is
            // returned unchanged. If encoding throws, the loop carries on and may return the raw
            // value.
            if (p.code <= 0x1F && p != '\t' || p.code >= 0x7F) {
                try {
                    return URLEncoder.encode(value, "utf-8")
                } catch (e: UnsupportedEncodingException) {
                    e.printStackTrace()
                }
            }
        }
        return value
    }

    @JvmStatic
    fun readFileByLines(fileName: String): String {
        var result = ""
        val file = File(fileName)
        if (!file.exists()) {
            return result
        }
        var reader: BufferedReader? = null
        try {
            reader = BufferedReader(FileReader(file))
            var tempString: String?
            while ((reader.readLine().also { tempString = it }) != null) {
                result += tempString
            }
            reader.close()
        } catch (e: Exception) {
            SkyLog.e(TAG, "readFileByLines(), exception = ${e.message}")
        } finally {
            if (reader != null) {
                try {
                    reader.close()
                } catch (e: Exception) {

                }
            }
        }
        return result
    }

    /**
     * Any exception from startActivity, such as no activity handling the Wi-Fi settings action, is
     * silently ignored.
     */
    fun startNetworkSetting(context: Context) {
        try {
            val networkIntent = Intent(Settings.ACTION_WIFI_SETTINGS)
            context.startActivity(networkIntent)
        } catch (e: Exception) {

        }
    }

    fun getDeviceID(): String {
        // A non-empty stored ID is reused. Otherwise a random UUID is made and written to
        // SpHelper.deviceId, so later calls read that value.
        return SpHelper.deviceId.takeIf { it.isNotEmpty() } ?: UUID.randomUUID()
            .toString().also { SpHelper.deviceId = it }
    }

    fun isLayoutRTL(res: Resources): Boolean {
        return res.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    fun getCustomerId(): String {
        // The vendor-prefixed key is tried first and the older key only when it is empty.
        // SystemPropertiesUtils.get returns "" on both absence and failure, so either case falls
        // back. getBrand, getDeviceModel and getChip follow the same order.
        val value: String = SystemPropertiesUtils.get("ro.vendor.sky.config.custom_id")
        return if (value.isEmpty()) {
            SystemPropertiesUtils.get("ro.sky.config.custom_id")
        } else {
            value
        }
    }

    fun getBrand(): String {
        val value: String = SystemPropertiesUtils.get("ro.vendor.sky.config.brand")
        return if (value.isEmpty()) {
            SystemPropertiesUtils.get("ro.sky.config.brand")
        } else {
            value
        }
    }

    fun getDeviceModel(): String {
        val value: String = SystemPropertiesUtils.get("ro.vendor.sky.config.board")
        return if (value.isEmpty()) {
            SystemPropertiesUtils.get("ro.sky.config.board")
        } else {
            value
        }
    }

    fun getChip(): String {
        val value: String = SystemPropertiesUtils.get("ro.vendor.sky.config.core")
        return if (value.isEmpty()) {
            SystemPropertiesUtils.get("ro.sky.config.core")
        } else {
            value
        }
    }
}
