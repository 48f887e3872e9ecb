package com.media.systemadsolution

import com.media.systemadsolution.data.IEventReporter
import com.media.systemadsolution.util.DeviceHelper
import com.media.systemadsolution.util.SkyLog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * EventReporter's default: sends events, with the device's common params, to the SensorClient
 * that BaseConfig made. Until one exists, events are logged and dropped.
 */
class DefaultEventReporter : IEventReporter {

    override val commonParams: Map<String, String>
        get() = mapOf(
            "guid" to DeviceHelper.guid,
            "mac" to DeviceHelper.mac,
            "brand" to DeviceHelper.brand,
            "model" to DeviceHelper.model,
            "chip" to DeviceHelper.chip,
            "appVersion" to DeviceHelper.appVersion,
            "language" to DeviceHelper.language,
            "countryCode" to DeviceHelper.countryCode
        )

    override fun submitEvent(eventName: String, productId: String, mapScope: MutableMap<String, Any>.() -> Unit) {
        val properties = mutableMapOf<String, Any>().apply(mapScope)
        GlobalScope.launch(Dispatchers.IO) { send(eventName, productId, properties) }
    }

    override fun submitStringEvent(eventName: String, productId: String, mapScope: MutableMap<String, String>.() -> Unit) {
        val properties: Map<String, Any> = mutableMapOf<String, String>().apply(mapScope)
        GlobalScope.launch(Dispatchers.IO) { send(eventName, productId, properties) }
    }

    override fun submitEventSync(eventName: String, productId: String, mapScope: MutableMap<String, Any>.() -> Unit) {
        send(eventName, productId, mutableMapOf<String, Any>().apply(mapScope))
    }

    private fun send(eventName: String, productId: String, properties: Map<String, Any>) {
        val sensor = BaseConfig.sensor
        if (sensor == null) {
            SkyLog.w(TAG, "no sensor yet, dropped $eventName: $properties")
            return
        }
        sensor.track(eventName, productId, properties + commonParams)
    }

    companion object {
        private const val TAG = "DefaultEventReporter"
    }
}
