/*
 * Exposes device facts through one object that forwards every property to a replaceable delegate,
 * which starts as a DeviceInfoImpl built from the application context. Nothing is cached here, so
 * each read goes to whatever delegate is current.
 */
package com.media.systemadsolution.util

import androidx.annotation.Keep

import com.media.systemadsolution.BaseConfig

@Keep
object DeviceHelper : IDeviceInfo {
    private const val TAG = "DeviceHelper"

    @Keep
    var delegate: IDeviceInfo = DeviceInfoImpl(BaseConfig.applicationContext)

    override val userAgent: String get() = delegate.userAgent

    override val OSVersion: String get() = delegate.OSVersion

    override val appVersion: String get() = delegate.appVersion

    override val manufacturer: String get() = delegate.manufacturer

    override val brand: String get() = delegate.brand

    override val model: String get() = delegate.model

    override val chip: String get() = delegate.chip

    override val customerModel: String get() = delegate.customerModel

    override val customerChip: String get() = delegate.customerChip

    override val customer: String get() = delegate.customer

    override var countryCode: String
        get() = delegate.countryCode
        set(value) {
            // Writes through, so a later read returns what the delegate's getter derives;
            // DeviceInfoImpl, for example, answers an empty string with a system property.
            delegate.countryCode = value
            SkyLog.i(TAG, "set countryCode: $value")
        }

    override val language: String get() = delegate.language

    override val deviceSize: IntArray get() = delegate.deviceSize

    override val localIP: String get() = delegate.localIP

    override val mac: String get() = delegate.mac

    override val deviceName: String get() = delegate.deviceName

    override val deviceType: String get() = delegate.deviceType

    override val guid: String get() = delegate.guid

    override val resolution: String get() = delegate.resolution

    override val screenSize: String get() = delegate.screenSize
}
