/*
 * Stateless helpers that produce a hex MD5 digest of a string and format epoch times as text in
 * the default time zone and locale.
 */
package com.media.systemadsolution.util

import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object DeviceUtils {

    private fun ByteArray.toHex(): String {
        // "%02x" prints each byte as two lowercase hex digits and treats negative bytes as
        // unsigned, so a 16-byte MD5 digest becomes 32 characters.
        return joinToString("") { "%02x".format(it) }
    }

    fun md5(input: String): String {
        val md = MessageDigest.getInstance("MD5")
        return md.digest(input.toByteArray()).toHex()
    }



    fun millisecondToLocalTime(
        ms: Long,
        pattern: String = "yyyy-MM-dd HH:mm:ss"
    ): String{
        val localTime = Date(ms)
        // A new formatter is built on each call; the pattern must be valid or SimpleDateFormat
        // throws.
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        return sdf.format(localTime)
    }

    fun secondsToLocalTime(
        seconds: Long,
        pattern: String = "yyyy-MM-dd HH:mm:ss"
    ): String{
        // Seconds are scaled to milliseconds, so 1 becomes 1000 ms before formatting.
        val localTime = Date(seconds * 1000L)
        val sdf = SimpleDateFormat(pattern, Locale.getDefault())
        return sdf.format(localTime)
    }
}
