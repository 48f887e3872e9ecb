/*
 * Stand-in for the config, ad and event data platform servers, which can't be had here: a small
 * HTTP server on 127.0.0.1 that answers from one data file (stubs/backend/backend.json), where
 * "{base}" stands for this server's own URL, and prints each event posted to it.
 */
package backend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONObject

class StubBackend(dataFile: File) {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"
    private val data = JSONObject(dataFile.readText().replace("{base}", url))
    val events = CopyOnWriteArrayList<JSONObject>()

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        when {
            path == "/lite-os/basic/api/service/getServiceNodes" -> ok(exchange, data.get("serviceNodes"))
            path == "/lite-os/basic/api/ip/detail" -> ok(exchange, data.get("ipDetail"))
            path == "/lite-os/advert/api/strategy/ad-placement" -> strategy(exchange)
            path == "/vast.xml" -> send(exchange, 200, "application/xml", data.getString("vast"))
            path.startsWith("/media/") -> send(exchange, 200, "video/mp4", data.getString("media"))
            path == "/events" && exchange.requestMethod == "POST" -> {
                val event = JSONObject(exchange.requestBody.readBytes().decodeToString())
                events += event
                println("backend: event ${event.getString("event")} ${event.getJSONObject("properties")}")
                send(exchange, 200, JSON, """{"code":0,"msg":"ok"}""")
            }
            else -> send(exchange, 404, JSON, """{"code":404,"msg":"not found"}""")
        }
    }

    /** The strategies serving the adSpace header, with only that space's placements. */
    private fun strategy(exchange: HttpExchange) {
        val country = exchange.requestHeaders.getFirst("country")
        val adSpace = exchange.requestHeaders.getFirst("adSpace")
        if (!data.getJSONArray("countries").toList().contains(country)) {
            return fail(exchange, 1001, "country $country is not served")
        }
        val strategies = data.getJSONArray("strategies")
        for (i in 0 until strategies.length()) {
            val strategy = JSONObject(strategies.getJSONObject(i).toString())
            val placements = strategy.getJSONArray("avodPlacements").toList()
                .filterIsInstance<JSONObject>().filter { it.getString("adSpace") == adSpace }
            if (placements.isNotEmpty()) {
                strategy.put("avodPlacements", JSONArray(placements))
                println("backend: strategy for $adSpace in $country: $strategy")
                return ok(exchange, strategy)
            }
        }
        fail(exchange, 1002, "no strategy for $adSpace")
    }

    private fun JSONArray.toList() = (0 until length()).map { get(it) }

    private fun ok(exchange: HttpExchange, data: Any) =
        send(exchange, 200, JSON, JSONObject().put("code", 0).put("msg", "ok").put("data", data).toString())

    private fun fail(exchange: HttpExchange, code: Int, msg: String) =
        send(exchange, 200, JSON, JSONObject().put("code", code).put("msg", msg).toString())

    private fun send(exchange: HttpExchange, status: Int, type: String, body: String) {
        val bytes = body.toByteArray()
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private companion object {
        const val JSON = "application/json; charset=utf-8"
    }
}
