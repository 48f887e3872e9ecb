/*
 * Describes a service; its node list defaults to null rather than empty.
 */
package com.media.systemadsolution.net.api

data class ServiceConfig(val serviceId: Int = 0, val serviceName: String = "", val serviceUniqueId: String = "",
    val serviceNodes: List<ServiceNode>? = null
)
