/*
 * Tests NetworkUtils against shadowed ConnectivityManager and WifiManager state. Because
 * startObserveConnected has not run yet, the first test can check that registering a listener
 * fails until it is called. Status and type are read straight from the active network, but
 * listeners only hear about changes on a connectivity broadcast.
 */
package com.media.systemadsolution

import android.app.Application
import android.content.Intent
import android.net.ConnectivityManager
import android.net.ConnectivityManager.TYPE_ETHERNET
import android.net.ConnectivityManager.TYPE_MOBILE
import android.net.ConnectivityManager.TYPE_WIFI
import android.net.NetworkInfo
import android.net.NetworkInfo.DetailedState
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Looper.getMainLooper
import com.media.systemadsolution.util.NetworkUtils
import java.net.InetAddress
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowWifiInfo
import org.robolectric.util.ReflectionHelpers

/** A plain Application (no BaseConfig.init), so NetworkUtils is reached before startObserveConnected. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NetworkUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val cm = shadowOf(app.getSystemService(ConnectivityManager::class.java))

    @Before fun setUp() {
        // BaseConfig.applicationContext is set by hand because BaseConfig.init does not run under
        // the plain Application.
        BaseConfig.applicationContext = app
        TestBackend.start()
    }

    /**
     * Builds a NetworkInfo of the given type that is connected when up is true and disconnected
     * otherwise.
     */
    private fun net(type: Int, up: Boolean = true): NetworkInfo = ShadowNetworkInfo.newInstance(
        if (up) DetailedState.CONNECTED else DetailedState.DISCONNECTED, type, 0, true, up)

    private fun state() = NetworkUtils.isConnected(app) to NetworkUtils.getNetworkType(app)

    @Test
    fun followsActiveNetworkAndTellsListeners() {
        val seen = mutableListOf<Pair<Boolean, Int>>()
        val kept = object : NetworkUtils.INetworkListener {
            override fun onNetChanged(isConnect: Boolean, type: Int) { seen += isConnect to type }
        }
        val removed = object : NetworkUtils.INetworkListener {
            override fun onNetChanged(isConnect: Boolean, type: Int) { seen += isConnect to -1 }
        }
        // addNetListener throws a RuntimeException before startObserveConnected has run.
        assertThrows(RuntimeException::class.java) { NetworkUtils.addNetListener(kept) }
        NetworkUtils.startObserveConnected(app)
        NetworkUtils.addNetListener(kept)
        NetworkUtils.addNetListener(removed)
        // The removed listener would record type -1, so its absence from seen proves that it was
        // removed.
        NetworkUtils.removeNetListener(removed)

        cm.setActiveNetworkInfo(net(TYPE_WIFI))
        assertEquals(true to NetworkUtils.TYPE_NETWORK_WIFI, state())
        cm.setActiveNetworkInfo(net(TYPE_MOBILE))
        assertEquals(true to NetworkUtils.TYPE_NETWORK_MOBILE, state())
        // A disconnected network reports false with TYPE_NETWORK_UNKNOWN whatever its type, and
        // the first value from observeConnected agrees.
        cm.setActiveNetworkInfo(net(TYPE_WIFI, up = false))
        assertEquals(false to NetworkUtils.TYPE_NETWORK_UNKNOWN, state())
        assertEquals(false, runBlocking { NetworkUtils.observeConnected(app).first() })

        cm.setActiveNetworkInfo(net(TYPE_ETHERNET))
        assertEquals(true to NetworkUtils.TYPE_NETWORK_ETHERNET, state())
        assertEquals(true, runBlocking { NetworkUtils.observeConnected(app).first() })
        // Listeners hear only on the broadcast. The three earlier state changes, which had no
        // broadcast, never reach seen.
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(getMainLooper()).idle()
        // A null active network counts as disconnected with an unknown type.
        cm.setActiveNetworkInfo(null)
        assertEquals(false to NetworkUtils.TYPE_NETWORK_UNKNOWN, state())
        app.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        shadowOf(getMainLooper()).idle()
        assertEquals(listOf(true to NetworkUtils.TYPE_NETWORK_ETHERNET, false to NetworkUtils.TYPE_NETWORK_UNKNOWN), seen)
    }

    @Test
    fun wifiAddressBeforeApi31ComesFromWifiManager() {
        val wifi = ShadowWifiInfo.newInstance().also { shadowOf(it).setInetAddress(InetAddress.getByName("192.168.1.20")) }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(wifi)
        val sdk = Build.VERSION.SDK_INT
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
        try {
            assertEquals("192.168.1.20", NetworkUtils.getWiFiIpAddress(app))
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }
}
