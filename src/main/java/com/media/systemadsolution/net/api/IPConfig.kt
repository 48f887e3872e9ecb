/*
 * Holds geolocation details for an IP; every field defaults to zero or empty.
 */
package com.media.systemadsolution.net.api

data class IPConfig(val accuracyRadius: Int = 0, val timeZone: String = "", val countryName: String = "",
    val countryEnName: String = "", val countryIsoCode: String = "", val countryIso3Code: String = "")
