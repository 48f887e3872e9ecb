/*
 * Value holder for one placement; only appPackages may be null, other fields default.
 */
package com.media.systemadsolution.net.api

data class AdPlacement(
    val adSpace: String = "",
    val appPackages: List<String>? = null,
    val tagUrl: String = "",
    val duration: Int = 0,
    val num: Int = 0
)
