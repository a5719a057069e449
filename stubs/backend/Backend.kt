/*
 * Stand-in for the app's backend (every Retrofit service: core, ticket-online, store, legal FAQ,
 * media, rest/query and sports). A small working HTTP server on 127.0.0.1 with in-memory state
 * seeded from the JSON files in stubs/backend/data (on the class path under backend/). It serves
 * only the endpoints the app's Retrofit interfaces declare, plus the web payment pages whose URLs
 * those endpoints hand out. Not part of the app.
 *
 * Start alone: main(args) takes an optional port (or -Dbackend.port; default: a free one), prints
 * the URL and blocks.
 * In a test: val backend = Backend().start(); setProperty("BACKEND_URL", backend.url); ...; backend.stop()
 */
package backend

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors

/** An answer other than 200 JSON: an API error, an HTML page or a redirect. */
class ApiError(val status: Int, val body: JsonObject) : Exception(body.toString())

class HtmlPage(val status: Int, val html: String, val location: String? = null) : Exception()

/** Fails the request with HTTP [status] and the JSON body {"error": message, ...extra}. */
fun fail(status: Int, message: String, vararg extra: Pair<String, Any>): Nothing {
    val body = JsonObject()
    body.addProperty("error", message)
    body.addProperty("message", message)
    extra.forEach { (k, v) -> body.add(k, toJson(v)) }
    throw ApiError(status, body)
}

val gson: Gson = GsonBuilder().create()

fun toJson(value: Any?): JsonElement = when (value) {
    null -> JsonNull.INSTANCE
    is JsonElement -> value
    else -> gson.toJsonTree(value)
}

fun parseJson(text: String): JsonElement = JsonParser().parse(text)

fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
    JsonObject().apply { pairs.forEach { (k, v) -> if (v != null) add(k, toJson(v)) } }

fun JsonObject.str(key: String): String? =
    get(key)?.takeIf { !it.isJsonNull }?.let { if (it.isJsonPrimitive) it.asString else it.toString() }

fun JsonObject.int(key: String): Int? = str(key)?.toDoubleOrNull()?.toInt()

fun JsonObject.dbl(key: String): Double? = str(key)?.toDoubleOrNull()

fun JsonObject.objects(key: String): List<JsonObject> =
    get(key)?.takeIf { it.isJsonArray }?.asJsonArray?.map { it.asJsonObject } ?: emptyList()

fun JsonObject.copy(): JsonObject = deepCopy()

fun jsonArray(items: Iterable<Any?>): JsonArray = JsonArray().apply { items.forEach { add(toJson(it)) } }

/** Rounds money to cents, as a Float the app's models read. */
fun money(v: Double): Double = Math.round(v * 100) / 100.0

/** One request, with its path relative to the service's base path. */
class Request(
    val method: String,
    val service: String,
    val path: String,
    val query: Map<String, List<String>>,
    val headers: Map<String, String>,
    val body: ByteArray,
    val contentType: String?,
    val baseUrl: String
) {
    fun q(name: String): String? = query[name]?.firstOrNull()

    fun header(name: String): String? = headers[name.lowercase()]

    fun json(): JsonObject {
        val text = String(body, Charsets.UTF_8)
        if (text.isBlank()) fail(400, "Cuerpo de la petición vacío")
        val element = try {
            parseJson(text)
        } catch (e: Exception) {
            fail(400, "JSON inválido")
        }
        if (!element.isJsonObject) fail(400, "Se esperaba un objeto JSON")
        return element.asJsonObject
    }

    /** Fields of a form-urlencoded or multipart body. JSON-encoded multipart parts are unquoted. */
    fun form(): Map<String, List<String>> {
        val type = contentType ?: ""
        return when {
            type.startsWith("multipart/", true) -> parseMultipart(type)
            else -> parseQuery(String(body, Charsets.UTF_8))
        }
    }

    fun field(name: String): String? = form()[name]?.firstOrNull()

    private fun parseMultipart(type: String): Map<String, List<String>> {
        val boundary = type.split(";").map { it.trim() }.firstOrNull { it.startsWith("boundary=", true) }
            ?.substringAfter("=")?.trim('"') ?: fail(400, "Multipart sin boundary")
        val text = String(body, Charsets.UTF_8)
        val result = LinkedHashMap<String, MutableList<String>>()
        text.split("--$boundary").forEach { part ->
            val trimmed = part.removePrefix("\r\n")
            if (trimmed.isBlank() || trimmed.startsWith("--")) return@forEach
            val headerEnd = trimmed.indexOf("\r\n\r\n")
            if (headerEnd < 0) return@forEach
            val partHeaders = trimmed.substring(0, headerEnd)
            var value = trimmed.substring(headerEnd + 4).removeSuffix("\r\n")
            val name = Regex("name=\"([^\"]*)\"").find(partHeaders)?.groupValues?.get(1) ?: return@forEach
            // Retrofit's Gson converter writes each part as JSON, so a string arrives quoted.
            if (partHeaders.contains("application/json", true) || value.startsWith("\"")) {
                value = try {
                    parseJson(value).let { if (it.isJsonPrimitive) it.asString else it.toString() }
                } catch (e: Exception) {
                    value
                }
            }
            result.getOrPut(name) { mutableListOf() }.add(value)
        }
        return result
    }
}

fun parseQuery(text: String?): Map<String, List<String>> {
    val result = LinkedHashMap<String, MutableList<String>>()
    if (text.isNullOrEmpty()) return result
    text.split("&").filter { it.isNotEmpty() }.forEach {
        val key = URLDecoder.decode(it.substringBefore("="), "UTF-8")
        val value = if (it.contains("=")) URLDecoder.decode(it.substringAfter("="), "UTF-8") else ""
        result.getOrPut(key) { mutableListOf() }.add(value)
    }
    return result
}

typealias Handler = (Request) -> Any?

/** Loads a data file from the class path (backend/<name>.json). */
fun loadData(name: String): JsonObject {
    val stream = Backend::class.java.classLoader.getResourceAsStream("backend/$name.json")
        ?: throw IllegalStateException("backend/$name.json is not on the class path")
    return stream.use { parseJson(it.reader(Charsets.UTF_8).readText()).asJsonObject }
}

class Backend {

    /**
     * The first path segment that names a service decides which one answers; the rest of the
     * path is matched against that service's routes. The app's base URLs keep these segments.
     */
    private val bases = mapOf(
        "v3-core" to "core", "dev-v3-core" to "core",
        "v3-ticket-online" to "ticket", "dev-v3-ticket-online" to "ticket",
        "legal" to "legal", "user" to "store",
        "v3-media" to "media", "rest" to "rest",
        "sports" to "sports", "payments" to "payments"
    )

    private val routes = HashMap<String, Handler>()
    private var server: HttpServer? = null
    private val lock = Any()

    lateinit var url: String
        private set

    val state = State()

    init {
        CoreApi(state).register(this)
        TicketApi(state).register(this)
        TeamApi(state).register(this)
        SportsApi(state).register(this)
    }

    fun route(method: String, service: String, path: String, handler: Handler) {
        routes["$method $service/$path"] = handler
    }

    fun start(port: Int = 0): Backend {
        val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        http.createContext("/") { exchange -> handle(exchange) }
        http.executor = Executors.newFixedThreadPool(4)
        url = "http://127.0.0.1:${http.address.port}"
        server = http
        http.start()
        return this
    }

    fun stop() {
        server?.stop(0)
        (server?.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        try {
            val segments = exchange.requestURI.rawPath.split("/").filter { it.isNotEmpty() }
                .map { URLDecoder.decode(it, "UTF-8") }
            val index = segments.indexOfFirst { bases.containsKey(it) }
            val body = exchange.requestBody.use { input ->
                ByteArrayOutputStream().also { input.copyTo(it) }.toByteArray()
            }
            val result: Any? = if (index < 0) {
                fail(404, "Recurso no encontrado")
            } else {
                val service = bases.getValue(segments[index])
                val path = segments.drop(index + 1).joinToString("/")
                val method = exchange.requestMethod.uppercase()
                val handler = routes["$method $service/$path"]
                    ?: (if (service == "payments") routes["$method payments/*"] else null)
                    ?: fail(if (routes.keys.any { it.endsWith(" $service/$path") }) 405 else 404, "Recurso no encontrado: $path")
                val request = Request(
                    method, service, path,
                    parseQuery(exchange.requestURI.rawQuery),
                    exchange.requestHeaders.entries.associate { it.key.lowercase() to (it.value.firstOrNull() ?: "") },
                    body,
                    exchange.requestHeaders.getFirst("Content-Type"),
                    url
                )
                synchronized(lock) { handler(request) }
            }
            send(exchange, 200, gson.toJson(toJson(result)), "application/json; charset=UTF-8")
        } catch (e: ApiError) {
            send(exchange, e.status, e.body.toString(), "application/json; charset=UTF-8")
        } catch (e: HtmlPage) {
            e.location?.let { exchange.responseHeaders.add("Location", it) }
            send(exchange, e.status, e.html, "text/html; charset=UTF-8")
        } catch (e: Throwable) {
            e.printStackTrace()
            send(exchange, 500, obj("error" to (e.message ?: e.toString())).toString(), "application/json; charset=UTF-8")
        }
    }

    private fun send(exchange: HttpExchange, status: Int, text: String, type: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) } else exchange.close()
    }
}

fun main(args: Array<String>) {
    // The port: the first argument, else -Dbackend.port (exec:java passes -D through), else a free one.
    val backend = Backend().start((args.firstOrNull() ?: System.getProperty("backend.port"))?.toIntOrNull() ?: 0)
    println(backend.url)
    System.out.flush()
    Runtime.getRuntime().addShutdownHook(Thread { backend.stop() })
    CountDownLatch(1).await()
}
