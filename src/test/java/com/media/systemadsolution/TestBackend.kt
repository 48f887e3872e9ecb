/*
 * Tests share this object's state. start() empties routes and received and repoints the module,
 * the serve helpers fill routes with canned platform replies, and the dispatcher records each
 * request before answering, so requests() shows all the module sent since start(). The server
 * starts on first use and keeps its port for the whole JVM.
 */
package com.media.systemadsolution

import android.os.Looper
import com.media.systemadsolution.net.ServiceCreator
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/**
 * Test helper: one MockWebServer on 127.0.0.1 per test JVM, answering by path from [routes], and
 * the module's config URL pointed at it.
 */
object TestBackend {
    /**
     * Keyed by encoded path, so a query string never changes the match; a path with no entry gets
     * 404.
     */
    val routes = mutableMapOf<String, MockResponse>()
    /**
     * Copy-on-write because the dispatcher appends from MockWebServer's own thread while tests
     * read it.
     */
    val received = CopyOnWriteArrayList<RecordedRequest>()

    val server: MockWebServer by lazy {
        MockWebServer().apply {
            dispatcher = object : Dispatcher() {
                override fun dispatch(request: RecordedRequest): MockResponse {
                    received += request
                    return routes[request.requestUrl!!.encodedPath] ?: MockResponse().setResponseCode(404)
                }
            }
            start(InetAddress.getByName("127.0.0.1"), 0)
        }
    }

    /**
     * The host is set back to the loopback address the server listens on, and the trailing slash
     * is dropped, so url() has none and url(EVENTS) ends in /events.
     */
    fun url(path: String = ""): String =
        server.url(path).newBuilder().host("127.0.0.1").build().toString().trimEnd('/')

    /** Points the module at this server; call before the main looper first runs. */
    fun start() {
        routes.clear()
        received.clear()
        ServiceCreator.serviceConfigApiUrl = url()
    }

    fun json(body: String): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body)

    /**
     * Wraps data in the platform envelope, e.g. ok("[]") gives {"code":0,"msg":"ok","data":[]}.
     */
    fun ok(data: String) = json("""{"code":0,"msg":"ok","data":$data}""")

    fun serveStartUp(country: String = "DEU") {
        // Both nodes point back at this server, basic_data_platform at its root and
        // new_data_platform at /events, so the launch event hits routes[EVENTS].
        routes[SERVICE_NODES] = ok(
            """[{"serviceUniqueId":"basic_data_platform","serviceNodes":[{"serviceUrl":"${url()}"}]},
               {"serviceUniqueId":"new_data_platform","serviceNodes":[{"serviceUrl":"${url(EVENTS)}"}]}]"""
        )
        routes[IP_DETAIL] = ok("""{"countryIso3Code":"$country"}""")
        routes[EVENTS] = MockResponse()
    }

    fun serveStrategy(tagUrl: String, num: Int = 5, duration: Int = 60, adSpace: String = "AVOD010") {
        routes[STRATEGY] = ok(
            """{"id":7,"strategyName":"splash","avodPlacements":[{"adSpace":"$adSpace","tagUrl":"$tagUrl",
               "num":$num,"duration":$duration,"appPackages":["com.netflix.mediaclient","com.example.tv"]}]}"""
        )
    }

    /** Serves a VAST at /vast whose MediaFile is /media.mp4, known to Robolectric's MediaPlayer. */
    fun serveVast(withMedia: Boolean = true, durationMs: Int = 1000): String {
        val media = url("/media.mp4")
        // Tells the shadow MediaPlayer this source exists, lasting durationMs with no preparation
        // delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(media), ShadowMediaPlayer.MediaInfo(durationMs, 0))
        val file = if (withMedia) "<MediaFile type=\"video/mp4\"><![CDATA[$media]]></MediaFile>" else ""
        routes["/vast"] = MockResponse().setBody(
            "<VAST version=\"3.0\"><Ad><InLine><Creatives><Creative><Linear><MediaFiles>$file" +
                "</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"
        )
        return url("/vast")
    }

    fun requests(path: String) = received.filter { it.requestUrl!!.encodedPath == path }

    /** Runs the main looper until [condition] holds, for up to [timeoutMs]. */
    fun idleUntil(timeoutMs: Long = 15000, stepMs: Long = 0, condition: () -> Boolean) {
        // Timed by the wall clock, not looper time: stepMs = 0 only runs due tasks, a larger step
        // also advances the looper clock, and the sleep lets server threads answer.
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            assertTrue("condition not met in $timeoutMs ms", System.currentTimeMillis() < end)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs))
            Thread.sleep(10)
        }
    }

    const val SERVICE_NODES = "/lite-os/basic/api/service/getServiceNodes"
    const val IP_DETAIL = "/lite-os/basic/api/ip/detail"
    const val STRATEGY = "/lite-os/advert/api/strategy/ad-placement"
    const val EVENTS = "/events"
}
