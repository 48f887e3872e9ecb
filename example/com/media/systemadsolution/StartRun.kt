package com.media.systemadsolution

import android.content.Intent
import android.os.Looper
import backend.StubBackend
import com.media.systemadsolution.ad.AdListener
import com.media.systemadsolution.ad.AdManager
import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.ad.AdStatus
import com.media.systemadsolution.net.ServiceCreator
import com.media.systemadsolution.util.DeviceHelper
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * The start run: Robolectric is the Android host. It creates the module's Application from the
 * manifest (BaseConfig.init) against the stand-in backend; this class plays the system's part:
 * it starts the monitor service, launches a listed app, and opens the splash the service asks for.
 */
@RunWith(RobolectricTestRunner::class)
class StartRun {
    private fun step(text: String) = println("start run: $text")

    private fun runUntil(stepMs: Long = 0, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
        check(condition()) { "the start run stalled" }
    }

    @Test
    fun start() {
        val backend = StubBackend(File("stubs/backend/backend.json")).start()
        ServiceCreator.serviceConfigApiUrl = backend.url
        val app = RuntimeEnvironment.getApplication()
        step("backend on ${backend.url}; ${app.javaClass.simpleName} created, BaseConfig.init ran")
        runUntil { BaseConfig.initFlag }
        step("country: ${DeviceHelper.countryCode}")
        step("ad URL: ${ServiceCreator.adUrl}")
        step("sensor URL: ${BaseConfig.sensor?.serverUrl}")

        AdManager.getAdController(AdSpace.AVOD010).adListener = object : AdListener {
            override fun onAppStart(packageName: String) = step("listener: onAppStart($packageName)")
            override fun onAdRequest(isSucceed: Boolean) = step("listener: onAdRequest($isSucceed)")
            override fun onAdDownload(isSucceed: Boolean) = step("listener: onAdDownload($isSucceed)")
            override fun onAdPlayStart() = step("listener: onAdPlayStart()")
            override fun onAdPlayEnd(adStatus: AdStatus) = step("listener: onAdPlayEnd($adStatus)")
        }
        val serviceIntent = shadowOf(app).nextStartedService
        val service = Robolectric.buildService(AdMonitorService::class.java, serviceIntent).create().startCommand(0, 1).get()
        step("monitor service started for ${serviceIntent.action}, foreground: ${shadowOf(service).lastForegroundNotification != null}")

        // The host's media: Robolectric's MediaPlayer plays what it is told about.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource("${backend.url}/media/ad.mp4"), ShadowMediaPlayer.MediaInfo(3000, 0)
        )
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setClassName("com.netflix.mediaclient", "com.netflix.mediaclient.ui.launch.UIWebViewActivity")
        val goesOn = service.controller.activityStarting(launch, "com.netflix.mediaclient")
        step("system: launch of com.netflix.mediaclient goes on: $goesOn")
        val splashIntent = shadowOf(app).nextStartedActivity
        step("splash started: ${splashIntent.component?.shortClassName}")

        val splash = Robolectric.buildActivity(Avod010AdActivity::class.java, splashIntent).setup()
        runUntil(stepMs = 100) { splash.get().isFinishing }
        val opened = shadowOf(splash.get()).nextStartedActivity
        step("target opened: $opened")
        check(opened?.component == launch.component) { "the splash did not open the launched app" }
        step("system: the splash's start of the target goes on: ${service.controller.activityStarting(opened, "com.netflix.mediaclient")}")
        runUntil { backend.events.any { it.getString("event") == "AdRequest" } }
        step("events received by the backend: ${backend.events.map { it.getString("event") }}")
        backend.stop()
    }
}
