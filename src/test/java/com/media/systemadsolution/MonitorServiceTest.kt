/*
 * Checks that application start-up launches the monitor service, and that the service's controller
 * holds back a launch of a listed app so the AVOD010 splash can show first. The result of
 * activityStarting decides whether the launch goes on. False blocks it and starts the splash with
 * the original intent as an extra. True lets it through.
 */
package com.media.systemadsolution

import android.content.Intent
import com.media.systemadsolution.ad.AdListener
import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.ad.AdStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MonitorServiceTest {
    @Before
    fun setUp() = TestBackend.start()

    @Test
    fun listedAppLaunchIsHeldBackForTheSplash() {
        val app = RuntimeEnvironment.getApplication()
        // The first started service comes from app start-up itself, with the monitor action aimed
        // at this package.
        val started = shadowOf(app).nextStartedService
        assertEquals("media.tv.action.AD.ACTIVITY.MONITOR", started.action)
        assertEquals(app.packageName, started.`package`)

        // startCommand must put the service in the foreground, which leaves a notification.
        val service = Robolectric.buildService(AdMonitorService::class.java, started).create().startCommand(0, 1).get()
        assertNotNull(shadowOf(service).lastForegroundNotification)
        val appStarts = mutableListOf<String>()
        AdManager.getAdController(AdSpace.AVOD010).adListener = object : AdListener {
            override fun onAppStart(packageName: String) { appStarts += packageName }
            override fun onAdRequest(isSucceed: Boolean) {}
            override fun onAdDownload(isSucceed: Boolean) {}
            override fun onAdPlayStart() {}
            override fun onAdPlayEnd(adStatus: AdStatus) {}
        }
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.netflix.mediaclient", "com.netflix.Main")

        assertFalse(service.controller.activityStarting(launch, "com.netflix.mediaclient"))
        assertEquals(listOf("com.netflix.mediaclient"), appStarts)
        val splash = shadowOf(app).nextStartedActivity
        assertEquals(Avod010AdActivity::class.java.name, splash.component!!.className)
        assertEquals(launch, splash.getParcelableExtra<Intent>(AdPlayerActivity.INTENT_KEY_OPEN_APP))

        // An unlisted package passes untouched. A second launch of the listed app right after the
        // splash is also let through, and no new splash starts.
        assertTrue(service.controller.activityStarting(Intent(launch).setPackage("com.other.app"), "com.other.app"))
        assertNull(shadowOf(app).nextStartedActivity)
        assertTrue(service.controller.activityStarting(Intent(launch), "com.netflix.mediaclient"))
        assertNull(shadowOf(app).nextStartedActivity)
    }
}
