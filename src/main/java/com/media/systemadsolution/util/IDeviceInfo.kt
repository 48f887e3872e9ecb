/*
 * Declares the device and app details a caller can read: identity, hardware, network address,
 * screen, locale and versions. Every member is read-only except countryCode.
 */
package com.media.systemadsolution.util

interface IDeviceInfo {
    val userAgent: String

    val OSVersion: String

    //客户定制型号
    val customerModel: String

    //客户定制芯片型号
    val customerChip: String

    // 终端类型
    val deviceType: String

    /**
     * This is the only var, so any implementation must also accept a new value for it.
     */
    var countryCode: String

    val language: String

    // 获取设备尺寸比如大小屏
    val deviceSize: IntArray

    val localIP: String

    val mac: String

    //设备名称
    val deviceName: String

    // guid(硬件唯一识别码)
    val guid: String

    val resolution: String

    //屏幕尺寸
    val screenSize: String

    val appVersion: String

    val manufacturer: String

    val brand: String

    val model: String

    val chip: String

    val customer: String
}
