/*
 * Verifies how DeviceHelper derives device identity from system properties, explicit overrides and
 * stored preferences, and that those values reach every API request as headers.
 * ShadowSystemProperties.override changes properties partway through the test, so each assertion
 * reads the state left by the overrides before it. Vendor properties win over legacy ones, and
 * legacy ones win over Build.
 */
package com.media.systemadsolution

import android.content.Context
import android.os.Build
import com.media.systemadsolution.net.ConfigApiRepository
import com.media.systemadsolution.util.DeviceHelper
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowSystemProperties.override

@RunWith(RobolectricTestRunner::class)
class DeviceInfoTest {
    @Before fun setUp() = TestBackend.start()

    @Test
    fun headersAndFallbacks() {
        assertEquals(Build.BRAND.uppercase(), DeviceHelper.brand)
        assertEquals(Build.MODEL.uppercase(), DeviceHelper.model)
        assertEquals(Build.HARDWARE.uppercase(), DeviceHelper.chip)
        // Values are trimmed and uppercased, so " legacy " comes back as LEGACY.
        override("ro.sky.config.brand", " legacy ")
        override("ro.sky.config.board", "b1")
        override("ro.sky.config.core", "c1")
        assertEquals(listOf("LEGACY", "B1", "C1"), listOf(DeviceHelper.brand, DeviceHelper.model, DeviceHelper.chip))
        override("ro.vendor.sky.config.brand", "vendor")
        override("ro.vendor.sky.config.board", "b2")
        override("ro.vendor.sky.config.core", "c2")
        assertEquals(listOf("VENDOR", "B2", "C2"), listOf(DeviceHelper.brand, DeviceHelper.model, DeviceHelper.chip))

        override("persist.sys.setupwizard.country", "FRA")
        assertEquals("FRA", DeviceHelper.countryCode)
        // A country set explicitly wins over the property. Setting an empty string falls back to
        // the property again.
        DeviceHelper.countryCode = "DEU"
        assertEquals("DEU", DeviceHelper.countryCode)
        DeviceHelper.countryCode = ""
        assertEquals("FRA", DeviceHelper.countryCode)

        // The guid is a 36-character string of lowercase hex digits and dashes. It stays the same
        // across reads and is stored under deviceId in the ad_data_config preferences.
        val guid = DeviceHelper.guid
        assertTrue(guid.matches(Regex("[0-9a-f-]{36}")))
        assertEquals(guid, DeviceHelper.guid)
        val sp = RuntimeEnvironment.getApplication().getSharedPreferences("ad_data_config", Context.MODE_PRIVATE)
        assertEquals(guid, sp.getString("deviceId", null))

        // The MAC is sent lowercased with its colons removed, so AA:BB:CC:00:11:22 becomes
        // aabbcc001122. The deviceModel and deviceChip headers repeat model and chip.
        override("ro.mac", "AA:BB:CC:00:11:22")
        override("ro.sky.config.custom_id", "cu")
        runBlocking { ConfigApiRepository.getIpConfig() }
        val h = TestBackend.requests(TestBackend.IP_DETAIL).single().headers
        assertEquals(DeviceHelper.userAgent, h["User-Agent"])
        assertEquals("aabbcc001122", h["mac"])
        assertEquals(listOf("VENDOR", "B2", "C2", "B2", "C2"), listOf("brand", "model", "chip", "deviceModel", "deviceChip").map { h[it] })
        assertEquals(guid, h["deviceId"])
        assertEquals("ANDROID", h["osSystem"])
        assertEquals("CU", h["customer"])
        assertEquals(Build.VERSION.SDK_INT.toString(), h["aSdk"])
        assertEquals(Build.VERSION.RELEASE, h["osVersion"])
        assertEquals("ANDROIDAPP", h["deviceType"])
    }
}
