package com.media.systemadsolution

/**
 * The ad to play: the strategy's id and name, and its placement's VAST tag URL.
 */
data class AdInfo(val id: Int, val strategyName: String, val tagUrl: String)
