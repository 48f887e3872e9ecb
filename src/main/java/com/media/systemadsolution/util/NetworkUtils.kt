/*
 * Reads and watches the device's network state through ConnectivityManager, WifiManager and
 * LocationManager, and times reachability pings. The one-off checks read the active NetworkInfo
 * through getActiveNetworkInfo. They turn it into a TYPE_NETWORK_* code, a connected flag or a
 * WIFI_LEVEL_* band. observeConnected returns a cold Flow that registers one callback or receiver
 * per collector and drops it when collection ends. startObserveConnected instead registers a
 * single broadcast receiver for the whole object and pushes state to the listeners in
 * mListenerList. It must run before addNetListener, which throws otherwise.
 */
package com.media.systemadsolution.util

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.net.NetworkRequest
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import androidx.annotation.RequiresPermission
import androidx.annotation.WorkerThread
import java.io.IOException
import java.net.InetAddress
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn

object NetworkUtils {

    private const val TAG = "NetworkUtils"

    const val TYPE_NETWORK_ETHERNET = 1//有线网

    const val TYPE_NETWORK_WIFI = 2//wifi

    const val TYPE_NETWORK_UNKNOWN = 3 //未知

    const val TYPE_NETWORK_MOBILE = 4 //移动网络

    /**
     * 0 表示无网络 1 表示最低强度 2表示 中间强度 3表示最高强度
     */
    const val WIFI_LEVEL_NO_NETWORK = 0

    const val WIFI_LEVEL_LOW = 1

    const val WIFI_LEVEL_MIDDLE = 2

    const val WIFI_LEVEL_STRONG = 3

    /**
     * Any exception from the service lookup or cast is logged and becomes null. Callers therefore
     * treat a failure the same as having no active network.
     */
    private fun getActiveNetworkInfo(context: Context): NetworkInfo? {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            return cm.activeNetworkInfo
        } catch (e: Exception) {
            SkyLog.e(TAG, "getActiveNetworkInfo:", e)
        }
        return null
    }

    /**
     * 执行ping操作
     *
     * @param ipAddress ip地址
     * @param timeout   timeout
     */
    @WorkerThread
    fun ping(ipAddress: String, timeout: Int = 6 * 1000): Long {
        // Timing uses uptimeMillis, so wall-clock changes don't affect it. The measured span
        // covers the name lookup as well as the reachability check.
        val start = SystemClock.uptimeMillis()
        try {
            val address = InetAddress.getByName(ipAddress)
            // Not reaching the host within the timeout returns -1, the same value an IOException
            // gives, so the two cases can't be told apart.
            if (!address.isReachable(timeout)) {
                return -1
            }
            // For example, a start at 1000 and a reply by 1042 returns 42.
            return SystemClock.uptimeMillis() - start
        } catch (e: IOException) {
            SkyLog.e(TAG, "ping:", e)
            return -1
        }
    }

    /**
     * Return the IP address of the current Wifi connection.
     *
     * Must hold {@link android.Manifest.permission#ACCESS_NETWORK_STATE}, {@link android.Manifest.permission#ACCESS_WIFI_STATE}
     *
     * @return the IP address of WiFi connected, or an empty string if none
     */
    @RequiresPermission(allOf = [Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE], conditional = true)
    fun getWiFiIpAddress(context: Context): String {
        val ipAddress: Int

        // Below API 31 the address comes from WifiManager. From 31 it comes from the active
        // network's WifiInfo, so an active non-WiFi network yields 0 and then an empty string.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
            val wifiInfo = wifiManager.connectionInfo
            ipAddress = wifiInfo.ipAddress
        } else {

            val cm = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

            val activeNetwork = cm.activeNetwork

            ipAddress = if (activeNetwork != null) {
                val networkCapabilities = cm.getNetworkCapabilities(activeNetwork)

                val wifiInfo = networkCapabilities?.transportInfo as? WifiInfo
                wifiInfo?.ipAddress ?: 0
            } else {
                0
            }
        }
        // The Int stores the first octet in its lowest byte, so the bytes are read from low to
        // high. For example, 0x0100A8C0 gives 192.168.0.1. Zero means no address and gives an
        // empty string.
        return if (ipAddress == 0) "" else "${(ipAddress and 0xff)}.${(ipAddress shr 8 and 0xff)}.${(ipAddress shr 16 and 0xff)}.${(ipAddress shr 24 and 0xff)}"
    }

// ================================= 常量和各类网络判断获取===============================

    /**
     * 判断是否打开GPS
     */
    fun getGpsStatus(ctx: Context): Boolean {
        // This only reports whether the GPS provider is enabled in settings, not whether a
        // location fix is available.
        val locationManager = ctx.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
    }

    /**
     * 去打开Gps
     */
    fun goToOpenGps(ctx: Context) {
        // Nothing is returned about the user's choice, so callers must call getGpsStatus again
        // afterwards.
        ctx.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
    }

    /**
     * 获取wifi信号水平
     * @param context
     * @return
     */
    fun getWifiSignalLevel(context: Context): Int {
        val wifiManager = context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        val wifiInfo = wifiManager.connectionInfo
        // Shifts RSSI so that -100 maps to 0. For example, an RSSI of -60 gives 40, which lands in
        // the middle band.
        val level = wifiInfo.rssi + 100//原始级别定-100 为0
        var wifiLevels = WIFI_LEVEL_NO_NETWORK
        // The ranges meet at 54 and 30, but the first match wins: 54 is STRONG and 30 is MIDDLE. A
        // shifted value of 0 or less, or above 100, stays WIFI_LEVEL_NO_NETWORK.
        if (54 <= level && level < 101) {//强度最好
            wifiLevels = WIFI_LEVEL_STRONG
        } else if (30 <= level && level < 55) {//强度居中
            wifiLevels = WIFI_LEVEL_MIDDLE
        } else if (1 <= level && level < 31) {//强度低一点
            wifiLevels = WIFI_LEVEL_LOW
        }
        SkyLog.i("NetworkUtil", "getWifiLevel: $wifiLevels")
        return wifiLevels
    }

    /**
     * 判断网络是否连上，且可用
     *
     * @param context
     * @return
     */
    fun isConnected(context: Context): Boolean {
        // The network must be both connected and available. A null NetworkInfo, including one
        // caused by a failed lookup, counts as not connected.
        val info = this.getActiveNetworkInfo(context.applicationContext)
        return info != null && info.isConnected && info.isAvailable
    }

    // 获取联网类型 1：以太网 2：wifi 3：未知 4：移动
    fun getNetworkType(context: Context): Int {
        val networkInfo = this.getActiveNetworkInfo(context)
        // No network, or a disconnected one, also gives TYPE_NETWORK_UNKNOWN. So this code alone
        // does not show whether a connection exists.
        return if (networkInfo != null && networkInfo.isConnected) {
            when {
                networkInfo.type == ConnectivityManager.TYPE_ETHERNET -> TYPE_NETWORK_ETHERNET
                networkInfo.type == ConnectivityManager.TYPE_WIFI -> TYPE_NETWORK_WIFI
                networkInfo.type == ConnectivityManager.TYPE_MOBILE -> TYPE_NETWORK_MOBILE
                else -> TYPE_NETWORK_UNKNOWN
            }
        } else {
            TYPE_NETWORK_UNKNOWN
        }
    }

    /**
     * 监听网络是否连上
     */
    fun observeConnected(context: Context): Flow<Boolean> {
        // Each collector gets its own registration. The current state is sent at once, then again
        // on every callback, and repeated values are not filtered out.
        return callbackFlow {

            // Reads the active network rather than the Network passed to the callback, so every
            // event reports the overall state. trySend drops the value instead of suspending when
            // the buffer is full.
            fun ProducerScope<Boolean>.notify(manager: ConnectivityManager) {
                val isConnect = manager.activeNetworkInfo?.isConnected ?: false

                trySend(isConnect)
            }

            val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            notify(manager)
            // Below Lollipop, the connectivity broadcast stands in for NetworkCallback.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val callback = object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        SkyLog.d(TAG, "onAvailable: $network")
                        notify(manager)
                    }

                    override fun onUnavailable() {
                        SkyLog.d(TAG, "onUnavailable: ")
                        notify(manager)
                    }

                    override fun onLost(network: Network) {
                        SkyLog.d(TAG, "onLost: ")
                        notify(manager)
                    }
                }

                // From N onward, the callback follows the system default network. Before that, it
                // watches a NetworkRequest built with default settings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    manager.registerDefaultNetworkCallback(callback)
                } else {
                    val request = NetworkRequest.Builder().build()
                    manager.registerNetworkCallback(request, callback)
                }

                // Keeps the flow open until the collector cancels, then unregisters, so the
                // callback does not outlive collection.
                awaitClose {
                    manager.unregisterNetworkCallback(callback)
                }

            } else {
                val receiver = object : BroadcastReceiver() {
                    override fun onReceive(ctx: Context, intent: Intent?) {
                        SkyLog.d(TAG, "onReceive: action = ${intent?.action}")
                        notify(manager)
                    }
                }
                context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))

                awaitClose {
                    context.unregisterReceiver(receiver)
                }
            }


        }.flowOn(Dispatchers.Default)
    }

    /**
     * Every access in add, remove and notify synchronizes on this list. addNetListener skips a
     * listener that is already present, so the list holds no duplicates.
     */
    private val mListenerList = ArrayList<INetworkListener>()
    /**
     * startObserveConnected sets this and nothing here ever clears it. Its receiver is never
     * unregistered in this object.
     */
    private var mMonitorState = false //确保只注册一次

    /**
     * The type argument is one of the TYPE_NETWORK_* codes from getNetworkType.
     */
    interface INetworkListener {

        fun onNetChanged(isConnect: Boolean, type: Int)
    }

    fun addNetListener(listener: INetworkListener) {
        // Listeners only ever hear from the receiver that startObserveConnected registers, so
        // adding one before that call throws.
        if (!mMonitorState) {
            throw RuntimeException("please in application to startObserveConnected")
        }
        synchronized(mListenerList) {
            if (!mListenerList.contains(listener)) {
                mListenerList.add(listener)
            }
        }
    }

    /**
     * Removing a listener that was never added leaves the list unchanged.
     */
    fun removeNetListener(listener: INetworkListener) {
        synchronized(mListenerList) {
            mListenerList.remove(listener)
        }
    }


    fun startObserveConnected(context: Context) {
        /**
         * 通知所有监听者当前网络状态
         *
         * @param manager
         * @param context
         */
        fun notify(manager: ConnectivityManager, context: Context) {
            // Listeners run while the lock is held, so an add or remove from another thread waits
            // until every listener has been told. Every listener gets the same isConnect value,
            // but getNetworkType is read again for each listener.
            synchronized(mListenerList) {
                val isConnect = manager.activeNetworkInfo?.isConnected ?: false
                // A copy, so a listener may remove itself while being told.
                for (listener in mListenerList.toList()) {
                    try {
                        listener.onNetChanged(isConnect, this.getNetworkType(context.applicationContext))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }

        // Repeat calls return here, so this method registers only one receiver.
        if (mMonitorState) {
            SkyLog.i(TAG, "startObserveConnected has init")
            return
        }
        mMonitorState = true

        val manager = context.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Sends the current state once, before any broadcast arrives. Listeners added after this
        // point don't receive this first value.
        notify(manager, context)

        // android 5.0以上注册网络回调，仅打印日志
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val callback = object : ConnectivityManager.NetworkCallback() {

                override fun onAvailable(network: Network) {
                    SkyLog.d(TAG, "onAvailable: $network")
                }

                override fun onUnavailable() {
                    SkyLog.d(TAG, "onUnavailable: ")
                }

                override fun onLost(network: Network) {
                    SkyLog.d(TAG, "onLost: ")
                }

                override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                    SkyLog.d(TAG, "onCapabilitiesChanged: $network $networkCapabilities")
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                manager.registerDefaultNetworkCallback(callback)
            } else {
                val request = NetworkRequest.Builder().build()
                manager.registerNetworkCallback(request, callback)
            }

        }

        // This receiver drives every listener update. It is registered on the given context rather
        // than its applicationContext, so that context's lifetime bounds it.
        context.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(ctx: Context, intent: Intent?) {
                SkyLog.d(TAG, "onReceive: action = ${intent?.action}")
                notify(manager, context)
            }
        }, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

}
