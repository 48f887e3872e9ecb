/*
 * Covers the two routes that event reports take: through a pluggable IEventReporter set on
 * EventReporter, and from crash tombstones found on disk, which are uploaded to the events
 * endpoint after start-up. The reporter is global, so the first test restores DefaultEventReporter
 * at its end to keep later tests reporting to the backend.
 */
package com.media.systemadsolution

import com.media.systemadsolution.TestBackend.EVENTS
import com.media.systemadsolution.data.EventReporter
import com.media.systemadsolution.data.IEventReporter
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import xcrash.XCrash

@RunWith(RobolectricTestRunner::class)
class EventReportingTest {
    @Before
    fun setUp() = TestBackend.start()

    @Test
    fun customReporterGetsEveryEventAndNullDropsThem() {
        // Collects each event as name/productId/params, where params is built by applying the
        // reporter's map scope to an empty map.
        val events = mutableListOf<String>()
        EventReporter.setEventReporter(object : IEventReporter {
            override val commonParams = mapOf<String, String>()
            override fun submitEvent(eventName: String, productId: String, mapScope: MutableMap<String, Any>.() -> Unit) {
                events += "$eventName/$productId/" + mutableMapOf<String, Any>().apply(mapScope)
            }
            override fun submitStringEvent(eventName: String, productId: String, mapScope: MutableMap<String, String>.() -> Unit) {}
            override fun submitEventSync(eventName: String, productId: String, mapScope: MutableMap<String, Any>.() -> Unit) {}
        })
        AdEventTracker.reportAdRequest("7", "splash")
        assertEquals(listOf("AdRequest/AdsInfo/{strategy_id=7, strategy_name=splash}"), events)

        // With a null reporter, events are dropped quietly instead of throwing, so the list stays
        // at one entry.
        EventReporter.setEventReporter(null)
        AdEventTracker.reportServiceLaunch(true, "signature is match")
        assertEquals(1, events.size)
        EventReporter.setEventReporter(DefaultEventReporter())
    }

    @Test
    fun crashTombstonesAreUploadedOnceAfterStartUp() {
        val dir = File(XCrash.getLogDir()).apply { mkdirs() }
        File(dir, "tombstone_00001700000000000_1.0__com.media.systemadsolution.native.xcrash")
            .writeText("Crash type: 'native'\nsignal 11 (SIGSEGV), code 1 (SEGV_MAPERR)\n")
        File(dir, "tombstone_00001700000000001_1.0__com.media.systemadsolution.anr.xcrash")
            .writeText("Crash type: 'anr'\n")
        // A tombstone_handle file counts as already handled and must not be uploaded again. The
        // two plain files should each give one event.
        File(dir, "tombstone_handle_00001600000000000_1.0__com.media.systemadsolution.anr.xcrash")
            .writeText("Crash type: 'anr'\n")
        TestBackend.serveStartUp()

        // Processing is done once every .xcrash file in the log directory carries the
        // tombstone_handle prefix.
        val handled = { dir.list()!!.filter { it.endsWith(".xcrash") }.all { it.startsWith("tombstone_handle") } }
        TestBackend.idleUntil(10000) { TestBackend.requests(EVENTS).size >= 3 && handled() }
        val names = TestBackend.requests(EVENTS).map { it.body.readUtf8() }.map { Regex("\"event\":\"(\\w+)\"").find(it)!!.groupValues[1] }
        assertEquals(listOf("AppAnrCrashed", "AppNativeCrash", "ServiceLaunch"), names.sorted())

        // A second explicit check after handling must send nothing more. The short sleep gives any
        // stray upload time to arrive before the count is checked.
        BaseConfig.mXCrash!!.checkIfShouldSubmitCrashLog()
        Thread.sleep(300)
        assertEquals(3, TestBackend.requests(EVENTS).size)
    }
}
