package com.media.systemadsolution

import android.content.Context
import com.media.systemadsolution.util.SkyLog
import java.util.concurrent.TimeUnit
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

/**
 * Client of the event data platform: posts each event as JSON to [serverUrl].
 */
class SensorClient(context: Context, val serverUrl: String) {
    private val packageName = context.packageName
    private val client = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
        .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
        .build()

    /**
     * Sends one event on the calling thread; returns whether the server took it.
     */
    fun track(eventName: String, productId: String, properties: Map<String, Any>): Boolean {
        val json = JSONObject()
            .put("event", eventName)
            .put("productId", productId)
            .put("packageName", packageName)
            .put("time", System.currentTimeMillis())
            .put("properties", JSONObject(properties))
        val request = Request.Builder().url(serverUrl)
            .post(json.toString().toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        return try {
            client.newCall(request).execute().use { it.isSuccessful }
        } catch (e: Exception) {
            SkyLog.e(TAG, "track $eventName failed", e)
            false
        }
    }

    companion object {
        private const val TAG = "SensorClient"
        private const val TIMEOUT = 5000L
    }
}
