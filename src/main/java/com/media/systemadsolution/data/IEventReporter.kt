/*
 * Defines the reporting backend: each submit variant takes an event name, a product id and a
 * builder lambda that fills a parameter map, which adds nothing by default.
 */
package com.media.systemadsolution.data

import androidx.annotation.Keep

@Keep
interface IEventReporter {

    @get:Keep
    val commonParams: Map<String, String>

    @Keep
    fun submitEvent(
        eventName: String,
        productId: String,
        mapScope: MutableMap<String, Any>.() -> Unit = {}
    )

    /**
     * Works like submitEvent, but the map holds only String values.
     */
    @Keep
    fun submitStringEvent(
        eventName: String,
        productId: String,
        mapScope: MutableMap<String, String>.() -> Unit = {}
    )

    @Keep
    fun submitEventSync(
        eventName: String,
        productId: String,
        mapScope: MutableMap<String, Any>.() -> Unit = {}
    )

}
