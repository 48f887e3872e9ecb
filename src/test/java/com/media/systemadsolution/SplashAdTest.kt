/*
 * Drives the AVOD010 splash activity end to end against TestBackend. The splash is built with the
 * target launch intent, requests a strategy, plays the ad and then must finish and start the
 * target. The listener records controller callbacks in calls, and the helpers are internal so
 * FrequencyCapTest can reuse setUp, splash and openedTarget with the same controller.
 */
package com.media.systemadsolution

import android.content.Intent
import android.net.ConnectivityManager
import android.os.Looper
import com.media.systemadsolution.TestBackend.EVENTS
import com.media.systemadsolution.TestBackend.STRATEGY
import com.media.systemadsolution.ad.AdListener
import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.ad.AdStatus
import java.time.Duration
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class SplashAdTest {
    internal val app = RuntimeEnvironment.getApplication()
    private val target = Intent(Intent.ACTION_MAIN).setClassName("com.netflix.mediaclient", "com.netflix.Main")
    internal val calls = mutableListOf<String>()
    internal val controller = AdManager.getAdController(AdSpace.AVOD010)

    @Before
    fun setUp() {
        TestBackend.start()
        TestBackend.serveStartUp()
        controller.adListener = object : AdListener {
            override fun onAppStart(packageName: String) {}
            override fun onAdRequest(isSucceed: Boolean) { calls += "request:$isSucceed" }
            override fun onAdDownload(isSucceed: Boolean) { calls += "download:$isSucceed" }
            override fun onAdPlayStart() { calls += "start" }
            override fun onAdPlayEnd(adStatus: AdStatus) { calls += "end:$adStatus" }
        }
    }

    internal fun splash(): ActivityController<Avod010AdActivity> = Robolectric.buildActivity(
        Avod010AdActivity::class.java,
        Intent(app, Avod010AdActivity::class.java).putExtra(AdPlayerActivity.INTENT_KEY_OPEN_APP, target)
    ).setup()

    internal fun openedTarget(splash: ActivityController<Avod010AdActivity>): Boolean {
        // First waits for either playback to start or the splash to give up, then polls every 100
        // ms until the splash finishes. It returns whether the last started activity is the
        // target.
        TestBackend.idleUntil { splash.get().isFinishing || "start" in calls }
        TestBackend.idleUntil(stepMs = 100) { splash.get().isFinishing }
        return shadowOf(splash.get()).nextStartedActivity?.component == target.component
    }

    @Test
    fun splashPlaysTheAdThenOpensTheTarget() {
        TestBackend.serveStrategy(TestBackend.serveVast())
        TestBackend.idleUntil { BaseConfig.initFlag }

        assertTrue(openedTarget(splash()))
        assertEquals(listOf("request:true", "download:true", "start", "end:COMPLETE"), calls)
        // The AdRequest event arrives asynchronously, so the test polls the recorded bodies. clone
        // keeps readUtf8 from consuming the buffer that later reads need.
        TestBackend.idleUntil { TestBackend.requests(EVENTS).any { it.body.clone().readUtf8().contains("\"AdRequest\"") } }

        calls.clear()
        // Delaying the strategy reply leaves time to deliver a second intent to the same splash.
        // The calls then show one request and one playback, not two.
        TestBackend.routes[STRATEGY]!!.setBodyDelay(500, TimeUnit.MILLISECONDS)
        val twice = splash()
        twice.newIntent(Intent(app, Avod010AdActivity::class.java).putExtra(AdPlayerActivity.INTENT_KEY_OPEN_APP, target))
        assertTrue(openedTarget(twice))
        assertEquals(listOf("request:true", "download:true", "start", "end:COMPLETE"), calls)
    }

    @Test
    fun splashOpensTheTargetWhenThereIsNoAd() {
        // A reply with no media reports a failed request and an ERROR end, and download and start
        // are skipped.
        TestBackend.serveStrategy(TestBackend.serveVast(withMedia = false))
        assertTrue(openedTarget(splash()))
        assertEquals(listOf("request:false", "end:ERROR"), calls)

        // An empty strategy, and one for another ad space, also end with the target opened.
        TestBackend.serveStrategy("")
        assertTrue(openedTarget(splash()))
        TestBackend.serveStrategy(TestBackend.serveVast(), adSpace = "AVOD001")
        assertTrue(openedTarget(splash()))

        val connectivity = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // With no active network, the splash finishes during setup without waiting for a request.
        connectivity.setActiveNetworkInfo(null)
        val offline = splash()
        assertTrue(offline.get().isFinishing)
        assertEquals(target.component, shadowOf(offline.get()).nextStartedActivity.component)
    }

    @Test
    fun splashGivesUpOnASilentServerOrScreenOff() {
        TestBackend.routes[STRATEGY] = MockResponse().setSocketPolicy(SocketPolicy.NO_RESPONSE)
        val timedOut = splash()
        // A server that never replies is waited out past adRequestTimeout plus a margin, after
        // which the splash opens the target anyway.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(BaseConfig.adRequestTimeout + 5000L))
        assertTrue(openedTarget(timedOut))

        val screenOff = splash()
        // Screen off finishes the splash without starting the target, and no target starts even
        // after the splash is torn down.
        app.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(screenOff.get().isFinishing)
        screenOff.pause().stop().destroy()
        assertNull(shadowOf(screenOff.get()).nextStartedActivity)
    }
}
