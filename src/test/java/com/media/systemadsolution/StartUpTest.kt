/*
 * Drives the whole online start-up against TestBackend and checks what it leaves behind. That
 * covers the device headers on the config requests, the country from the IP lookup, and the ad URL
 * from the service-node list. It also covers one placement request for AVOD010, that placement
 * applied to its ad controller, and a single ServiceLaunch event posted to the events node.
 */
package com.media.systemadsolution

import com.media.systemadsolution.TestBackend.EVENTS
import com.media.systemadsolution.TestBackend.IP_DETAIL
import com.media.systemadsolution.TestBackend.SERVICE_NODES
import com.media.systemadsolution.TestBackend.STRATEGY
import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.net.ServiceCreator
import com.media.systemadsolution.util.DeviceHelper
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** BaseConfig.init, run by the Application, online against the backend. */
@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Before
    fun setUp() {
        TestBackend.start()
        TestBackend.serveStartUp()
        TestBackend.serveStrategy(TestBackend.url("/vast"), num = 3)
    }

    @Test
    fun onlineStartUpAppliesPlacementAndReportsLaunch() {
        // Waits only for the event post; the assertions below take the earlier requests as
        // finished by then.
        TestBackend.idleUntil { TestBackend.requests(EVENTS).isNotEmpty() }

        for (request in TestBackend.requests(SERVICE_NODES) + TestBackend.requests(IP_DETAIL)) {
            assertEquals(DeviceHelper.userAgent, request.getHeader("User-Agent"))
            assertEquals(DeviceHelper.guid, request.getHeader("deviceId"))
            assertEquals(DeviceHelper.brand, request.getHeader("brand"))
            assertEquals(DeviceHelper.mac, request.getHeader("mac"))
        }
        assertEquals("DEU", DeviceHelper.countryCode)
        // TestBackend.url() is the serviceUrl served for basic_data_platform, so this checks that
        // node became the ad URL.
        assertEquals(TestBackend.url(), ServiceCreator.adUrl)
        val strategy = TestBackend.requests(STRATEGY).single()
        assertEquals("DEU", strategy.getHeader("country"))
        assertEquals("2", strategy.getHeader("adType"))
        assertEquals("AVOD010", strategy.getHeader("adSpace"))

        val controller = AdManager.getAdController(AdSpace.AVOD010)
        assertNotEquals(0L, controller.updateTime)
        // com.example.tv is in the served appPackages and com.android.chrome is not, so the check
        // must be false for one and true for the other.
        assertFalse(controller.isPackageNotInList("com.example.tv"))
        assertTrue(controller.isPackageNotInList("com.android.chrome"))
        assertTrue(BaseConfig.initFlag)

        val event = JSONObject(TestBackend.requests(EVENTS).single().body.readUtf8())
        assertEquals("ServiceLaunch", event.getString("event"))
        assertEquals("AdsInfo", event.getString("productId"))
        val properties = event.getJSONObject("properties")
        assertEquals("DEU", properties.getString("countryCode"))
        assertEquals(DeviceHelper.guid, properties.getString("guid"))
        assertTrue(properties.has("signature_match"))
    }
}
