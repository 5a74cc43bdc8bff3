// A small working replacement for the app's REST server, which can't be had: HTTP plumbing, JSON helpers and tokens.
package za.org.zalvatro.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.util.Base64

val gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

class Request(val method: String, val params: Map<String, String>, val headers: Headers, rawQuery: String?, val body: ByteArray) {
    private val queryValues = rawQuery.orEmpty().split("&").filter { it.isNotEmpty() }.associate {
        URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
    }

    fun param(name: String): String = params.getValue(name)

    /** A query value; "null" and "" count as absent. */
    fun query(name: String): String? = queryValues[name]?.takeUnless { it == "" || it == "null" }

    /** The body read as JSON whatever the Content-Type says; an empty body is {}. */
    fun json(): JsonElement = String(body, Charsets.UTF_8).let { if (it.isBlank()) JsonObject() else JsonParser.parseString(it) }

    fun bearerToken(): String? = headers.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
}

class Response(val status: Int, val body: ByteArray, val contentType: String)

fun ok(value: Any?, status: Int = 200) = Response(status, gson.toJson(value).toByteArray(), "application/json")

fun error(status: Int, message: String) = ok(JsonObject().apply { addProperty("error", message) }, status)

fun text(value: String) = Response(200, value.toByteArray(), "text/plain")

class Route(val method: String, pattern: String, val handler: (Request) -> Response) {
    private val parts = pattern.trim('/').split('/')

    /** The path variables when [segments] fit this route's pattern, else null. */
    fun match(method: String, segments: List<String>): Map<String, String>? {
        if (method != this.method || segments.size != parts.size) return null
        val params = HashMap<String, String>()
        for ((part, segment) in parts.zip(segments)) {
            if (part.startsWith("{")) params[part.trim('{', '}')] = segment
            else if (part != segment) return null
        }
        return params
    }
}

// JSON tree helpers
fun JsonObject.s(key: String): String? = get(key)?.takeUnless { it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }
fun JsonObject.int(key: String): Int? = s(key)?.toIntOrNull()
fun JsonArray.objects(): MutableList<JsonObject> = mapTo(ArrayList()) { it.asJsonObject }
fun jsonOf(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().apply { for ((k, v) in pairs) add(k, gson.toJsonTree(v)) }

fun today(): String = LocalDate.now().toString()
fun now(): String = LocalDateTime.now().withNano(0).toString().replace('T', ' ')

class StubServer(seedPath: String = System.getProperty("stub.seed", "stubs/server/seed.json")) {
    val state = SeedState(JsonParser.parseString(File(seedPath).readText()).asJsonObject)
    private var server: HttpServer? = null
    private val routes = userRoutes() + learnerRoutes() + assessmentRoutes() + schoolRoutes()

    val baseUrl: String
        get() = "http://127.0.0.1:${server!!.address.port}/api"

    /** Starts on [port] (0 = any free port) and returns the bound port. */
    fun start(port: Int = 0): Int {
        // No executor: requests are handled one at a time, so the state needs no locking.
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { handle(it) }
        http.start()
        server = http
        return http.address.port
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** A JWT-shaped token "header.payload.signature" whose payload holds the user id and an integer exp. */
    fun issueToken(userId: Int): String {
        // The JSON parts hold no '>', '?' or '~', so their base64url text is also plain base64.
        val encoder = Base64.getUrlEncoder().withoutPadding()
        val payload = "{\"sub\":$userId,\"exp\":${Instant.now().epochSecond + 3600}}"
        val signature = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val token = listOf("{\"alg\":\"HS256\",\"typ\":\"JWT\"}", payload).joinToString(".") { encoder.encodeToString(it.toByteArray()) } +
            "." + encoder.encodeToString(signature)
        state.tokens[token] = userId
        return token
    }

    private fun handle(exchange: HttpExchange) {
        val response = try {
            val path = exchange.requestURI.path
            val segments = path.removePrefix("/api").trim('/').split('/')
            val body = exchange.requestBody.readBytes()
            var found: Response? = null
            if (path.startsWith("/api/")) {
                for (route in routes) {
                    val params = route.match(exchange.requestMethod, segments) ?: continue
                    found = route.handler(Request(exchange.requestMethod, params, exchange.requestHeaders, exchange.requestURI.rawQuery, body))
                    break
                }
            }
            found ?: error(404, "Not found: ${exchange.requestMethod} $path")
        } catch (e: JsonParseException) {
            error(400, "The request body is not valid JSON")
        } catch (e: Exception) {
            error(500, e.toString())
        }
        exchange.responseHeaders.set("Content-Type", response.contentType)
        exchange.sendResponseHeaders(response.status, if (response.body.isEmpty()) -1 else response.body.size.toLong())
        exchange.responseBody.use { it.write(response.body) }
    }
}

fun main(args: Array<String>) {
    val server = StubServer()
    server.start(args.firstOrNull()?.toInt() ?: 8080)
    println("Stub server listening on ${server.baseUrl}")
    Thread.currentThread().join()
}
