package com.media.systemadsolution

import com.media.systemadsolution.data.EventReporter

/**
 * The module's own events, sent through EventReporter.
 */
object AdEventTracker {
    private const val PRODUCT_ID = "AdsInfo"

    fun reportAdRequest(strategyId: String, strategyName: String) {
        EventReporter.submitEvent("AdRequest", PRODUCT_ID) {
            put("strategy_id", strategyId)
            put("strategy_name", strategyName)
        }
    }

    fun reportServiceLaunch(signatureMatch: Boolean, message: String) {
        EventReporter.submitEvent("ServiceLaunch", PRODUCT_ID) {
            put("signature_match", signatureMatch)
            put("message", message)
        }
    }
}
