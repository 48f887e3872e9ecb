/*
 * Runs MediaLoadingView through its modes (start-up, cancel, buffer, error and destroy) while
 * ShadowTrafficStats fakes the received byte count and the main looper is advanced by hand. The
 * view holds a NewSkyLoadingView, a tip text and a speed text as children 0 to 2, and it tells
 * registered TimeoutListeners about timeouts and cancels.
 */
package com.media.systemadsolution

import android.app.Activity
import android.os.Looper.getMainLooper
import android.view.View
import android.widget.TextView
import com.media.systemadsolution.view.MediaLoadingView
import com.media.systemadsolution.view.MediaLoadingView.MODE_START_UP
import com.media.systemadsolution.view.NewSkyLoadingView
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowTrafficStats

@RunWith(RobolectricTestRunner::class)
class MediaLoadingViewTest {
    @Before fun setUp() {
        TestBackend.start()
        ShadowChoreographer.setPaused(true)
    }

    private fun idle(ms: Long) = shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun overlayModes() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val v = MediaLoadingView(activity).also { activity.setContentView(it) }
        idle(100)
        assertEquals(true, v.isAttachedToWindow)
        val dots = v.getChildAt(0) as NewSkyLoadingView
        val text = v.getChildAt(1) as TextView
        val speed = v.getChildAt(2) as TextView
        val events = mutableListOf<String>()
        v.addTimeoutListener(object : MediaLoadingView.TimeoutListener {
            override fun cancel() { events += "cancel" }
            override fun onTimeout(mode: Int) { events += "timeout$mode" }
        })

        ShadowTrafficStats.setTotalRxBytes(1000)
        v.startUp(2000)
        assertEquals(View.VISIBLE to true, v.visibility to dots.isAnimRunning)
        // 256 KB received in 500 ms reads as 512KB/s, and the next 128 KB over 500 ms reads as
        // 256KB/s, so the speed covers each sample interval on its own.
        ShadowTrafficStats.setTotalRxBytes(1000 + 256 * 1024)
        idle(500)
        assertEquals("512KB/s" to View.VISIBLE, speed.text.toString() to speed.visibility)
        ShadowTrafficStats.setTotalRxBytes(1000 + 384 * 1024)
        idle(500)
        assertEquals("256KB/s", speed.text.toString())
        // After 2000 ms in total, the start-up timeout fires once and reports MODE_START_UP.
        idle(1000)
        assertEquals(listOf("timeout$MODE_START_UP"), events)

        events.clear()
        v.startUp(2000)
        // cancel notifies listeners, hides the view and stops sampling. Later traffic leaves the
        // speed text unchanged, and no timeout fires.
        v.cancel()
        val shown = speed.text.toString()
        ShadowTrafficStats.setTotalRxBytes(2_000_000)
        idle(3000)
        assertEquals(listOf("cancel"), events)
        assertEquals(listOf(View.GONE, View.GONE, false), listOf(v.visibility, speed.visibility, dots.isAnimRunning))
        assertEquals(shown, speed.text.toString())

        // Buffer mode makes the tip text invisible. update then shows the percentage in front of
        // the buffering tip.
        v.buffer(60_000)
        assertEquals(View.VISIBLE to View.INVISIBLE, v.visibility to text.visibility)
        v.update(42)
        assertEquals("42%" + activity.getString(R.string.media_loading_tip2), text.text.toString())

        events.clear()
        // error hides the dots, shows the message and also notifies listeners with cancel.
        v.error("Oops")
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), listOf(v.visibility, dots.visibility, text.visibility))
        assertEquals("Oops", text.text.toString())
        assertEquals(listOf("cancel"), events)

        events.clear()
        v.startUp(1000)
        // destroy drops the pending timeout without calling cancel on listeners.
        v.destroy()
        idle(2000)
        assertEquals(emptyList<String>() to View.GONE, events to v.visibility)

        dots.startAnim()
        // Hiding the dots stops their animation.
        dots.visibility = View.INVISIBLE
        assertEquals(View.INVISIBLE to false, dots.visibility to dots.isAnimRunning)
    }
}
