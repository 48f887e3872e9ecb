/*
 * Checks how the config and ad API repositories turn backend replies into Kotlin Result values,
 * using one test that rewrites TestBackend routes between calls. Each route is set before the call
 * that reads it, so the order matters: a success body, an error-code envelope, an HTTP 500 and an
 * envelope without data each give a different Result.
 */
package com.media.systemadsolution

import com.media.systemadsolution.ad.AdSpace
import com.media.systemadsolution.net.AdApiRepository
import com.media.systemadsolution.net.ConfigApiRepository
import com.media.systemadsolution.net.api.ApiException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException

@RunWith(RobolectricTestRunner::class)
class ApiRepositoryTest {
    @Before
    fun setUp() = TestBackend.start()

    @Test
    fun safeApiCallUnwrapsBaseResponse() = runBlocking {
        TestBackend.routes[TestBackend.IP_DETAIL] = TestBackend.ok("""{"countryIso3Code":"FRA"}""")
        assertEquals("FRA", ConfigApiRepository.getIpConfig().getOrThrow().countryIso3Code)

        // A non-zero code with a msg should come back as an ApiException failure that carries
        // both, not as a success.
        TestBackend.routes[TestBackend.IP_DETAIL] = TestBackend.json("""{"code":1001,"msg":"denied"}""")
        val apiError = ConfigApiRepository.getIpConfig().exceptionOrNull() as ApiException
        assertEquals(1001, apiError.errorCode)
        assertEquals("denied", apiError.message)

        TestBackend.routes[TestBackend.SERVICE_NODES] = MockResponse().setResponseCode(500)
        assertEquals(500, (ConfigApiRepository.getServiceConfig().exceptionOrNull() as HttpException).code())

        // Code 0 with no data field gives a NullPointerException failure. The request still
        // carries the country and the ad space as headers, which are read back from the recorded
        // request.
        TestBackend.routes[TestBackend.STRATEGY] = TestBackend.json("""{"code":0,"msg":"ok"}""")
        val noData = AdApiRepository.getAdStrategy(TestBackend.url(), "DEU", 2, AdSpace.AVOD010)
        assertTrue(noData.exceptionOrNull() is NullPointerException)
        val request = TestBackend.requests(TestBackend.STRATEGY).single()
        assertEquals("DEU", request.getHeader("country"))
        assertEquals("AVOD010", request.getHeader("adSpace"))
    }
}
