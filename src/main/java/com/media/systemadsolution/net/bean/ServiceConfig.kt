package com.media.systemadsolution.net.bean

/**
 * The platforms the module looks up in the service-node list, by their serviceUniqueId.
 */
enum class ServiceConfig(val uniqueId: String) {
    /** Ad platform: its first node's serviceUrl is the base of the ad strategy URL. */
    BASIC_DATA_PLATFORM("basic_data_platform"),

    /** Event data platform: its first node's serviceUrl is where events are posted. */
    NEW_DATA_PLATFORM("new_data_platform")
}
