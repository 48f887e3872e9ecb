package com.media.systemadsolution

import android.app.Activity
import android.view.View
import com.media.systemadsolution.ad.AdSpace
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class AdPlayerViewTest {
    @Before
    fun setUp() = TestBackend.start()

    @Test
    fun embeddedAdPausesAndResumesTheContent() {
        TestBackend.serveStartUp()
        TestBackend.serveStrategy(TestBackend.serveVast(), adSpace = "AVOD003")
        val players = mutableListOf<ShadowMediaPlayer>()
        ShadowMediaPlayer.setCreateListener { _, shadow -> players += shadow }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = AdPlayerView(activity)
        activity.setContentView(view)
        val events = mutableListOf<String>()
        view.init(AdSpace.AVOD003, 8000)
        view.setContentCallbacks({ events += "pause" }, { events += "resume" })

        view.startPlayAd()
        TestBackend.idleUntil { players.isNotEmpty() && players[0].state == ShadowMediaPlayer.State.STARTED }
        assertEquals(listOf("pause"), events)
        view.setMute(true)
        assertEquals(0f, players[0].leftVolume)

        TestBackend.idleUntil(stepMs = 100) { "resume" in events }
        assertEquals(listOf("pause", "resume"), events)

        activity.setContentView(View(activity))
        activity.setContentView(view)
        view.startPlayAd()
        TestBackend.idleUntil(stepMs = 100) { events.size == 4 }
        assertEquals(listOf("pause", "resume", "pause", "resume"), events)
    }
}
