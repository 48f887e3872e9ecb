/*
 * Checks that start-up keeps asking a failing backend again and never sets BaseConfig.initFlag:
 * first HTTP 500 from the service-node and IP lookups, then a 200 reply whose JSON code is 503.
 */
package com.media.systemadsolution

import com.media.systemadsolution.TestBackend.IP_DETAIL
import com.media.systemadsolution.TestBackend.SERVICE_NODES
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartUpFailureTest {
    @Before
    fun setUp() = TestBackend.start()

    @Test
    fun failingBackendKeepsTheRetryScheduleWithoutCrashing() {
        TestBackend.routes[SERVICE_NODES] = MockResponse().setResponseCode(500)
        TestBackend.routes[IP_DETAIL] = MockResponse().setResponseCode(500)
        TestBackend.idleUntil { TestBackend.requests(IP_DETAIL).size == 1 }
        assertFalse(BaseConfig.initFlag)

        TestBackend.routes[SERVICE_NODES] = TestBackend.json("""{"code":503,"msg":"down"}""")
        // stepMs = 500 moves the looper clock half a second per poll, so delayed retries come due;
        // a second IP request shows the schedule went on.
        TestBackend.idleUntil(stepMs = 500) { TestBackend.requests(IP_DETAIL).size >= 2 }
        assertTrue(TestBackend.requests(SERVICE_NODES).size >= 2)
        assertFalse(BaseConfig.initFlag)
    }
}
