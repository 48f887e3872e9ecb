/*
 * Drives the splash through SplashAdTest's helpers with a strategy that caps shows at one per
 * five-second window, and checks the cap both while it holds and after it expires.
 */
package com.media.systemadsolution

import com.media.systemadsolution.TestBackend.STRATEGY
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The AVOD010 splash under a frequency cap; its own JVM, as the cap is kept per process. */
@RunWith(RobolectricTestRunner::class)
class FrequencyCapTest {
    private val splash = SplashAdTest()

    @Test
    fun capRefusesBeforeAnyRequestUntilTheWindowPasses() {
        splash.setUp()
        TestBackend.serveStrategy(TestBackend.serveVast(), num = 1, duration = 5)
        TestBackend.idleUntil { BaseConfig.initFlag }
        assertTrue(splash.openedTarget(splash.splash()))
        assertTrue("start" in splash.calls)
        TestBackend.idleUntil { !splash.controller.isAllowShowAd() }

        // A capped splash still opens the target but sends no new strategy request. A fresh
        // limiter on the same ad_timestamps store also refuses, so the recorded show is visible to
        // any limiter built on that store.
        val requests = TestBackend.requests(STRATEGY).size
        assertTrue(splash.openedTarget(splash.splash()))
        assertEquals(requests, TestBackend.requests(STRATEGY).size)
        val restarted = SlidingWindowAdLimiter(splash.app, "ad_timestamps").apply { maxCalls = 1; timeRangeMillis = 60_000 }
        assertFalse(restarted.isAllowed())

        TestBackend.idleUntil(7000) { splash.controller.isAllowShowAd() }
    }
}
