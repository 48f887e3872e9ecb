/*
 * Keeps two string settings, each defaulting to empty, in one preferences file through
 * SharedPreferencesDelegate. adUrl is committed synchronously, while deviceId is applied
 * asynchronously.
 */
package com.media.systemadsolution.util

import android.annotation.SuppressLint

import com.media.systemadsolution.BaseConfig

@SuppressLint("StaticFieldLeak")
object SpHelper {
    private const val AD_SP_NAME = "ad_data_config"
    var deviceId: String by SharedPreferencesDelegate(BaseConfig.applicationContext, AD_SP_NAME, "")
    var adUrl: String by SharedPreferencesDelegate(BaseConfig.applicationContext, AD_SP_NAME, "", commit = true)
}
