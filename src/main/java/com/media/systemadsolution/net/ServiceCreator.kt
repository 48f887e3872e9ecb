/*
 * Builds one shared Retrofit instance for the ad service and hands out API proxies from it. The
 * OkHttp client, the Retrofit builder and Retrofit are each created lazily on the first create
 * call. That call fixes the client configuration and the base URL, so later changes to
 * okHttpClientConfiguration or serviceConfigApiUrl have no effect. Every request passes through
 * HeaderInterceptor, which adds the common device headers and a User-Agent.
 */
package com.media.systemadsolution.net

import android.os.Build
import androidx.annotation.Keep
import com.media.systemadsolution.util.DeviceHelper
import com.media.systemadsolution.util.SkyLog
import com.media.systemadsolution.util.SpHelper
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Keep
object ServiceCreator {

    /**
     * Milliseconds, applied separately to connect, read and write, so a request is not bounded by
     * 5 s in total.
     */
    const val TIMEOUT = 5000L
    private const val TAG = "ServiceCreator"

    /**
     * 扩展Interceptor 用于在业务层增添 公共参数
     */
    class HeaderInterceptor : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val newBuilder = chain.request().newBuilder()
            // headers is computed on the first request and then reused, so device values are read
            // once per process. header() replaces any existing value with the same name, and
            // User-Agent is set afterwards, so it overrides any User-Agent already on the request.
            headers.forEach { (key, value) ->
                newBuilder.header(key, value)
            }
            newBuilder.header("User-Agent", DeviceHelper.userAgent)
            return chain.proceed(newBuilder.build())
        }
    }

    // 默认 OkHttpClient 配置中包含一个 logging 拦截器，通过 SkyLog 输出请求日志。
    @Keep
    var okHttpClientConfiguration: () -> OkHttpClient = {
        OkHttpClient.Builder()
            .connectTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
            .readTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
            .writeTimeout(TIMEOUT, TimeUnit.MILLISECONDS)
            .addInterceptor(HeaderInterceptor())
            .addInterceptor(
                HttpLoggingInterceptor { message -> SkyLog.i(TAG, message) }
                    .apply { level = HttpLoggingInterceptor.Level.BODY })
            .build()
    }

    //配置服务地址
    //用于接受业务方传递的baseUrl
    @Keep
    var serviceConfigApiUrl: String =
        SpHelper.adUrl.ifBlank { ServerAddress.REL.url }

    internal var adUrl: String = ""

    private val okHttpClient: OkHttpClient by lazy {
        okHttpClientConfiguration()
    }

    private val builder: Retrofit.Builder by lazy {
        Retrofit.Builder()
            .baseUrl(serviceConfigApiUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
    }

    private val retrofit: Retrofit by lazy {
        builder.build()
    }

    /**
     * Each call returns a new proxy, but all of them share the same client, interceptors and base
     * URL.
     */
    fun <T> create(serviceClass: Class<T>): T = retrofit.create(serviceClass)

    /**
     * 配置公共Header
     */
    val headers: Map<String, String> by lazy {
        mutableMapOf<String, String>(
            "tvSize" to DeviceHelper.screenSize,
            "customer" to DeviceHelper.customer,
            "mac" to DeviceHelper.mac,
            "brand" to DeviceHelper.brand,
            "chip" to DeviceHelper.customerChip,
            "model" to DeviceHelper.customerModel,
            "deviceChip" to DeviceHelper.chip,
            "deviceModel" to DeviceHelper.model,
            "deviceType" to DeviceHelper.deviceType,
            "langCode" to DeviceHelper.language,
            "osVersion" to DeviceHelper.OSVersion,
            "uiVersion" to DeviceHelper.appVersion,
            "resolution" to DeviceHelper.resolution,
            "deviceId" to DeviceHelper.guid,
            "aSdk" to Build.VERSION.SDK_INT.toString(),
            "osSystem" to "ANDROID"
        )
    }
}
