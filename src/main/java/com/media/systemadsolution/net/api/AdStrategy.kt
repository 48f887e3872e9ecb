/*
 * Strategy value holder; Gson maps JSON key avodPlacements onto adPlacement, a nullable list of
 * AdPlacement.
 */
package com.media.systemadsolution.net.api

import com.google.gson.annotations.SerializedName

data class AdStrategy(
    val adSpaces: List<String>? = null,
    val adType: Int = 0,
    @SerializedName("avodPlacements")
    val adPlacement: List<AdPlacement>? = null,
    val id: Int = 0,
    val strategyName: String = ""
)
