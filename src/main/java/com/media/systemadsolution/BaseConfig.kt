/*
 * Sets up the library once at startup and then fetches remote service configuration in the
 * background. init stores the context, optionally creates the crash collector, lowers logging
 * unless the debug property is set, starts the ad manager, the optional monitor service and
 * network observation. Unless service config is disabled, it either calls initConfig right away or
 * waits behind a network listener when offline. initServiceConfig picks the ad URL and the sensor
 * URL from the fetched services. Success is tracked in two flags: initAdFlag for the ad placement
 * and initFlag for the sensor. init must run first, because later steps read applicationContext.
 */
package com.media.systemadsolution

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.util.Log

import androidx.annotation.Keep

import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.net.AdApiRepository
import com.media.systemadsolution.net.ConfigApiRepository
import com.media.systemadsolution.net.ServiceCreator
import com.media.systemadsolution.net.bean.ServiceConfig
import com.media.systemadsolution.util.DeviceHelper
import com.media.systemadsolution.util.NetworkUtils
import com.media.systemadsolution.util.SkyLog
import com.media.systemadsolution.util.SystemPropertiesUtils
import com.media.systemadsolution.util.XCrashWrapper
import com.media.systemadsolution.util.startMyService

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Keep
object BaseConfig {
    private const val TAG = "BaseConfig"

    /**
     * Read once, when the object is first loaded; when false, init lowers SkyLog to ERROR.
     */
    @get:Keep
    val DEBUG = SystemPropertiesUtils.getBoolean("debug.systemad.log", false)
    /**
     * Assigned first thing in init; initServiceConfig reads it, so running it before init throws
     * UninitializedPropertyAccessException.
     */
    @SuppressLint("StaticFieldLeak")
    lateinit var applicationContext: Context

    @get:Keep
    var adLoadTimeout: Int = 8 * 1000
    var adRequestTimeout: Int = 5 * 1000

    /**
     * Stays null until a NEW_DATA_PLATFORM node is found; once set, it is never created again.
     */
    internal var sensor: SensorClient? = null
    private var networkListener: NetworkUtils.INetworkListener? = null
    /**
     * Set only when the sensor is created, so a successful ad placement alone does not stop the
     * retries in initConfig.
     */
    internal var initFlag = false
    /**
     * Once an ad placement has been applied, later attempts skip the strategy request.
     */
    private var initAdFlag = false
    internal var mXCrash: XCrashWrapper? = null

    @Keep
    fun init(
        context: Context, disableInterceptService: Boolean = false,
        disableServiceConfig: Boolean = false,
        disableCrashReport: Boolean = false
    ) {
        applicationContext = context
        //crash 收集系统crash信息
        val logDir = applicationContext.filesDir.absolutePath + "/xcrash"
        // When null, the ?. call in initServiceConfig silently skips the crash log upload.
        mXCrash = if (disableCrashReport) {
            null
        } else {
            XCrashWrapper(applicationContext, logDir)
        }

        //log manager for app
        if (!DEBUG) {
            SkyLog.setLevel(SkyLog.LogLevel.ERROR)
        }

        //init ad manager
        AdManager.init(context)

        //启动广告Activity监控服务
        if (!disableInterceptService) {
            context.startMyService(Intent("media.tv.action.AD.ACTIVITY.MONITOR"))
        }

        PlayerLogHolder.logLevel = Log.INFO
        PlayerLogHolder.logCallback = ServiceCallback()

        //启动网络监听
        NetworkUtils.startObserveConnected(context)
        // Network observation has already started, but no fetch is made and no listener is added.
        if (disableServiceConfig) {
            return
        }
        //配置动态注册服务
        if (!NetworkUtils.isConnected(context)) {
            //没有网络监听网络状态，只对初始化数据平台处理
            networkListener = ConnectionListener()
            // Registered only when offline, so the config fetch is left to this listener instead
            // of starting now.
            NetworkUtils.addNetListener(networkListener!!)
        } else {
            initConfig()
        }
    }

    internal fun initConfig() {
        // GlobalScope is not tied to any lifecycle, and each call launches its own coroutine; the
        // check below only stops a call made after success.
        GlobalScope.launch(Dispatchers.Main) {
            if (initFlag) {
                return@launch
            }
            //如果获取不到服务信息，就在后台定时重试
            var count = 5
            var delayTime = 10*1000L
            initServiceConfig()
            while (!initFlag && count > 0) {
                delay(delayTime)
                initServiceConfig()
                if(--count < 3){
                    delayTime = 60*1000L
                }
            }
        }
    }

    suspend fun initServiceConfig() {
        if (initFlag) return
        val resultServices = withContext(Dispatchers.IO) {
            ConfigApiRepository.getServiceConfig()
        }
        // getOrNull gives null on failure, so both the ad branch and the sensor branch are
        // skipped.
        val resultBasicService = resultServices.getOrNull()
            ?.filter { it.serviceUniqueId == ServiceConfig.BASIC_DATA_PLATFORM.uniqueId }
        val sensorServiceConfig = resultServices.getOrNull()
            ?.filter { it.serviceUniqueId == ServiceConfig.NEW_DATA_PLATFORM.uniqueId }
        val resultIP = withContext(Dispatchers.IO) {
            ConfigApiRepository.getIpConfig()
        }
        // On failure the earlier countryCode is kept.
        resultIP.getOrNull()?.apply {
            DeviceHelper.countryCode = this.countryIso3Code
        }
        if (!initAdFlag) {//广告位尚未初始化
            if (!resultBasicService.isNullOrEmpty()) {
                resultBasicService.firstOrNull()?.serviceNodes?.apply {
                    if (this.isNotEmpty()) {
                        val firstNode = this.firstOrNull()
                        ServiceCreator.adUrl = firstNode?.serviceUrl ?: ""
                        val adSpace = AdSpace.AVOD010
                        // A null node URL leaves adUrl blank, and this skips the strategy request.
                        if (ServiceCreator.adUrl.isNotBlank() && DeviceHelper.countryCode.isNotBlank()
                        ) {
                            //获取广告策略，然后更新广告位
                            val resultStrategy = withContext(Dispatchers.IO) {
                                AdApiRepository.getAdStrategy(
                                    ServiceCreator.adUrl,
                                    DeviceHelper.countryCode,
                                    AdApiRepository.adType,
                                    adSpace
                                )
                            }
                            // Only the first placement is used; initAdFlag stays false when there
                            // is none.
                            resultStrategy.getOrNull()?.adPlacement?.firstOrNull()
                                ?.apply {
                                    AdManager.getAdController(adSpace).updateAdPlacement(this)
                                    initAdFlag = true
                                }
                        }
                    }
                }
            }
        }
        //初始化sensor
        if (sensor == null && !sensorServiceConfig.isNullOrEmpty()) {
            // first() cannot throw here, because the list was checked for null or empty above.
            sensorServiceConfig.first().serviceNodes?.apply {
                if (this.isNotEmpty()) {
                    sensor = SensorClient(
                        applicationContext,
                        this.first().serviceUrl
                    )
                    initFlag = true
                    // True when the app is signed with the same certificate as the platform
                    // package.
                    val signatureMatch =
                        applicationContext.packageManager.checkSignatures(
                            applicationContext.packageName,
                            "android"
                        ) == PackageManager.SIGNATURE_MATCH
                    val text = if (signatureMatch) "match" else "not match"
                    AdEventTracker.reportServiceLaunch(signatureMatch, "signature is $text")
                    //有了监控数据平台才会desc Crash日志，如果没网络就到这一步就不会上传crash日志
                    withContext(Dispatchers.Default) {
                        mXCrash?.checkIfShouldSubmitCrashLog()
                    }
                }
            }
        }
        // Logged after every attempt, whether it succeeded or not.
        SkyLog.i(
            TAG,
            "initServiceConfig sensorServiceConfig: ${sensorServiceConfig} \n initIPConfig: $resultIP\n initAdFlag:${initAdFlag}, initFlag:${initFlag}"
        )
    }
}
