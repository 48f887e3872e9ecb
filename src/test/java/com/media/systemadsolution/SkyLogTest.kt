/*
 * Checks that SkyLog drops messages below the set level and appends the details of a given
 * throwable to the logged message.
 */
package com.media.systemadsolution

import com.media.systemadsolution.util.SkyLog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class SkyLogTest {
    @Before fun setUp() = TestBackend.start()

    @Test
    fun writesNothingBelowLevel() {
        SkyLog.setLevel(SkyLog.LogLevel.WARN)
        // At WARN, the verbose, debug and info calls log nothing, even the info call with a
        // throwable.
        SkyLog.v("T", "v"); SkyLog.d("T", "d"); SkyLog.i("T", "i", RuntimeException("x"))
        SkyLog.w("T", "w"); SkyLog.e("T", "e", RuntimeException("boom"))
        val logs = ShadowLog.getLogsForTag("T")
        // Only the first line is compared because the error entry also carries the stack trace,
        // which contains boom.
        assertEquals(listOf("w", "e"), logs.map { it.msg.lineSequence().first() })
        assertTrue(logs[1].msg.contains("boom"))
        SkyLog.setLevel(SkyLog.LogLevel.VERBOSE)
        SkyLog.v("T", "v2")
        assertEquals("v2", ShadowLog.getLogsForTag("T").last().msg)
    }
}
