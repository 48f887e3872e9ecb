/*
 * Gives callers one global event reporter that hands every call to a replaceable IEventReporter
 * backend, which starts as a DefaultEventReporter and is swapped with setEventReporter.
 */
package com.media.systemadsolution.data

import androidx.annotation.Keep
import com.media.systemadsolution.DefaultEventReporter

@Keep
object EventReporter : IEventReporter {

    @Volatile
    private var mEventReporter: IEventReporter? = DefaultEventReporter()

    @Keep
    fun setEventReporter(eventReporter: IEventReporter?) {
        mEventReporter = eventReporter
    }

    override val commonParams: Map<String, String>
        get() = mEventReporter?.commonParams ?: mapOf()

    override fun submitEvent(
        eventName: String,
        productId: String,
        mapScope: MutableMap<String, Any>.() -> Unit
    ) {
        // The builder lambda is passed on without being run, so the backend decides when and
        // whether the map gets filled.
        mEventReporter?.submitEvent(eventName, productId, mapScope)
    }

    override fun submitStringEvent(
        eventName: String,
        productId: String,
        mapScope: MutableMap<String, String>.() -> Unit
    ) {
        mEventReporter?.submitStringEvent(eventName, productId, mapScope)
    }

    override fun submitEventSync(
        eventName: String,
        productId: String,
        mapScope: MutableMap<String, Any>.() -> Unit
    ) {
        mEventReporter?.submitEventSync(eventName, productId, mapScope)
    }


}
