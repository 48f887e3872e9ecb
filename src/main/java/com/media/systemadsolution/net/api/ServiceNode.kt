/*
 * Describes one service node: ids, a URL and two country-code strings, all defaulted.
 */
package com.media.systemadsolution.net.api

data class ServiceNode(val serviceNodeId: Int = 0, val serviceNodeName: String = "",
    val serviceId: Int = 0, val serviceUrl: String = "", val notServiceCountryCode: String = "",
    val serviceCountryCode: String = "")
