package velsanix.stubserver

import com.sun.net.httpserver.HttpExchange
import java.net.URLDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Part of the stand-in library server (stubs/server), not of the app.
 *
 * Routes a request by method and path pattern to a handler. A pattern is a path whose segments in
 * braces match any one segment, e.g. "/pws/proxy/digital/title/{titleId}/hold"; the handler reads
 * it with `call.path("titleId")`.
 *
 * To add routes from another file, write a function that takes the Router and the [Store] and
 * registers each route, e.g.
 * ```
 * fun registerPatronRoutes(router: Router, store: Store) {
 *     router.post("/pws/proxy/patron/login") { call -> ... call.setCookie("session", id); call.json(...) }
 * }
 * ```
 * [LibraryServer.start] calls registerCatalogRoutes and registerPatronRoutes (PatronRoutes.kt).
 * A handler answers once through [Call.json], [Call.bytes] or [Call.text], or throws [HttpError].
 */
class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Call) -> Unit)

    private val routes = mutableListOf<Route>()

    fun route(method: String, pattern: String, handler: (Call) -> Unit) {
        routes += Route(method, pattern.trim('/').split('/'), handler)
    }

    fun get(pattern: String, handler: (Call) -> Unit) = route("GET", pattern, handler)

    fun post(pattern: String, handler: (Call) -> Unit) = route("POST", pattern, handler)

    fun put(pattern: String, handler: (Call) -> Unit) = route("PUT", pattern, handler)

    fun delete(pattern: String, handler: (Call) -> Unit) = route("DELETE", pattern, handler)

    internal fun dispatch(exchange: HttpExchange) {
        val segments = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it, Charsets.UTF_8) }
        // The first route whose pattern fits the path and whose method matches wins; a path that
        // fits only under other methods answers 405.
        val fitting = routes.mapNotNull { route -> match(route.segments, segments)?.let { route to it } }
        val found = fitting.firstOrNull { it.first.method == exchange.requestMethod }
        val call = Call(exchange, found?.second ?: emptyMap())
        try {
            when {
                found != null -> found.first.handler(call)
                fitting.isNotEmpty() -> throw HttpError(405, "Method ${exchange.requestMethod} not allowed here")
                else -> throw HttpError(404, "No such resource: ${exchange.requestURI.path}")
            }
            if (!call.answered) throw IllegalStateException("The handler gave no answer")
        } catch (e: HttpError) {
            call.error(e.status, e.message ?: "")
        } catch (e: Exception) {
            call.error(500, e.toString())
        } finally {
            exchange.close()
        }
    }

    private fun match(pattern: List<String>, path: List<String>): Map<String, String>? {
        if (pattern.size != path.size) return null
        val params = mutableMapOf<String, String>()
        pattern.zip(path).forEach { (p, s) ->
            if (p.startsWith("{") && p.endsWith("}")) params[p.substring(1, p.length - 1)] = s
            else if (p != s) return null
        }
        return params
    }
}

/**
 * A refusal with an HTTP status; the router answers it as `{"message": ...}`.
 */
class HttpError(val status: Int, message: String) : Exception(message)

/**
 * One request and its answer: path parameters, query, headers, cookies, body and form fields in;
 * JSON, text or bytes with a status and cookies out.
 */
class Call(val exchange: HttpExchange, private val pathParams: Map<String, String>) {
    var answered = false
        private set

    val method: String get() = exchange.requestMethod

    /** The path parameter [name] of the route's pattern. */
    fun path(name: String): String = pathParams.getValue(name)

    val query: Map<String, List<String>> by lazy { parseForm(exchange.requestURI.rawQuery) }

    /** The first value of query parameter [name], or null. */
    fun query(name: String): String? = query[name]?.firstOrNull()

    fun queryAll(name: String): List<String> = query[name].orEmpty()

    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)

    val cookies: Map<String, String> by lazy {
        exchange.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }
            .mapNotNull { pair -> pair.split('=', limit = 2).takeIf { it.size == 2 }?.let { it[0].trim() to it[1].trim() } }
            .toMap()
    }

    val body: String by lazy { exchange.requestBody.readBytes().toString(Charsets.UTF_8) }

    /** Fields of an application/x-www-form-urlencoded body. */
    val form: Map<String, String> by lazy { parseForm(body).mapValues { it.value.first() } }

    /** The address the client reached this server at, ending in "/", e.g. "http://localhost:8089/". */
    val baseUrl: String get() = "http://${header("Host") ?: "localhost:${exchange.localAddress.port}"}/"

    /** A path relative to the server made absolute through [baseUrl]; absolute URLs stay as they are. */
    fun absolute(url: String): String = if (url.contains("://")) url else baseUrl + url.trimStart('/')

    fun setCookie(name: String, value: String, maxAgeSeconds: Int? = null) {
        exchange.responseHeaders.add("Set-Cookie", "$name=$value; Path=/" + (maxAgeSeconds?.let { "; Max-Age=$it" } ?: ""))
    }

    fun json(element: JsonElement, status: Int = 200) =
        bytes(element.toString().toByteArray(), "application/json; charset=utf-8", status)

    fun text(text: String, contentType: String = "text/plain; charset=utf-8", status: Int = 200) =
        bytes(text.toByteArray(), contentType, status)

    fun bytes(data: ByteArray, contentType: String, status: Int = 200) {
        check(!answered) { "Answered twice" }
        answered = true
        exchange.responseHeaders.set("Content-Type", contentType)
        exchange.sendResponseHeaders(status, if (data.isEmpty()) -1 else data.size.toLong())
        if (data.isNotEmpty()) exchange.responseBody.use { it.write(data) }
    }

    internal fun error(status: Int, message: String) {
        if (!answered) json(buildJsonObject { put("message", message) }, status)
    }

    private fun parseForm(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map { pair ->
            val parts = pair.split('=', limit = 2)
            URLDecoder.decode(parts[0], Charsets.UTF_8) to URLDecoder.decode(parts.getOrElse(1) { "" }, Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })
}
