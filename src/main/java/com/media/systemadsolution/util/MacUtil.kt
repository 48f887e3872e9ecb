package com.media.systemadsolution.util

import java.net.NetworkInterface

/**
 * Reads the device's MAC address as "aa:bb:cc:dd:ee:ff", preferring eth0 over wlan0; empty when
 * none is found.
 */
object MacUtil {
    private const val TAG = "MacUtil"

    fun getMachineHardwareAddress(): String {
        try {
            for (name in arrayOf("eth0", "wlan0")) {
                val address = NetworkInterface.getByName(name)?.hardwareAddress ?: continue
                if (address.isNotEmpty()) {
                    return address.joinToString(":") { "%02x".format(it) }
                }
            }
        } catch (e: Exception) {
            SkyLog.e(TAG, "getMachineHardwareAddress", e)
        }
        return ""
    }

    fun getAddressMacByFile(): String {
        return Utils.readFileByLines("/sys/class/net/eth0/address").trim()
    }
}
