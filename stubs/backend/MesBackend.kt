/*
 * Stand-in for the MES backend, which cannot be had here: a small working replacement that serves
 * the endpoints of the app's MesApiService on 127.0.0.1 (JDK HttpServer), under /api/v1/mobile, in
 * the app's JSON envelope, from in-memory state seeded at start. Each area of the app keeps its
 * records and routes in its own *Area class; this file holds the routing, the envelope, sign-in
 * tokens and the idempotency store they share. It reuses the app's own model classes for its JSON.
 */
package com.lorvetro.mobile.stubs.backend

import com.lorvetro.mobile.data.model.MobileUserDto
import com.lorvetro.mobile.data.network.ApiClientFactory
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.Closeable
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.Executors
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.serializer

/** One request as a route sees it: the path parameters, query, JSON body and the signed-in user. */
class Req(
    val method: String,
    val params: Map<String, String>,
    val query: Map<String, String>,
    val headers: Map<String, String>,
    val rawBody: String,
    val user: MobileUserDto?,
    val token: String?,
) {
    fun param(name: String): String = params.getValue(name)
    fun id(name: String): Long = param(name).toLongOrNull() ?: throw ApiFail(404, "未找到对应记录或无权访问。")
    fun q(name: String): String? = query[name]?.trim()?.takeIf { it.isNotEmpty() }
    fun me(): MobileUserDto = user ?: throw ApiFail(401, "登录状态已失效，请重新登录。")
    inline fun <reified T> body(): T = MesBackend.json.decodeFromString(serializer<T>(), rawBody.ifBlank { "{}" })
    /** The Idempotency-Key header, or the body's idempotency_key. */
    fun idempotencyKey(): String? = headers["idempotency-key"]?.takeIf { it.isNotBlank() }
        ?: runCatching { (MesBackend.json.parseToJsonElement(rawBody).jsonObject["idempotency_key"] as? JsonPrimitive)?.content }.getOrNull()
}

/** An HTTP reply; the body is JSON text. */
class Reply(val status: Int, val body: String)

/** Thrown by a route to answer with an error body as the app's ApiErrorResponse reads it. */
class ApiFail(
    val status: Int,
    override val message: String,
    val errors: Map<String, List<String>>? = null,
    val code: String? = null,
    val data: JsonElement? = null,
) : RuntimeException(message)

fun fieldError(field: String, message: String): Nothing = throw ApiFail(422, message, mapOf(field to listOf(message)))

class MesBackend(port: Int = 0) : Closeable {
    companion object {
        /** The app's own Json settings, so both sides read each other alike. */
        val json: Json = ApiClientFactory.json
        const val PREFIX = "/api/v1/mobile/"

        @JvmStatic
        fun main(args: Array<String>) {
            val backend = MesBackend(args.firstOrNull()?.toInt() ?: 8080).start()
            println("MES backend replacement on ${backend.baseUrl}")
        }
    }

    private class Route(val method: String, val segments: List<String>, val auth: Boolean, val handler: (Req) -> Reply)

    private val server: HttpServer = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    private val routes = ArrayList<Route>()
    private val lock = Any()
    private val tokens = HashMap<String, Long>()
    private val replays = HashMap<String, Reply>()
    /** Requests served, newest last, as "METHOD path". */
    val log: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** Runs on the serving thread with "METHOD path?query" before each request is served: a test may hold a reply back here. */
    @Volatile var beforeServe: (String) -> Unit = {}

    val auth = AuthArea(this)
    val home = HomeArea(this)
    val production = ProductionArea(this)
    val quality = QualityArea(this)
    val warehouse = WarehouseArea(this)
    val approvals = ApprovalsArea(this)
    val attendance = AttendanceArea(this)
    val office = OfficeArea(this)
    val hubs = HubsArea(this)

    init {
        auth.register(); home.register(); production.register(); quality.register(); warehouse.register()
        approvals.register(); attendance.register(); office.register(); hubs.register()
        // What home and todos count, read live from the areas that own it.
        home.todoCounts["process-inspections"] = { quality.awaitingOperationCount() }
        home.todoCounts["incoming-inspections"] = { quality.openIncomingCount() }
        home.todoCounts["warehouse"] = { u ->
            warehouse.pendingDocuments.count { if (it.direction == "issue") u.capabilities.canPostIssue else u.capabilities.canPostReceipt }
        }
        home.todoCounts["stock-counts"] = { warehouse.countsNeedingAction(it).size }
        home.openTasks = { user -> locked { production.tasksOf(user).filter { it.isOpen }.map { production.taskDto(it, user) } } }
        home.todoCounts["exceptions"] = { user ->
            locked { production.exceptions.count { e -> e.dto.status == "open" && user.plants.any { it.id == e.plantId } } }
        }
        home.unreadAnnouncements = office::unreadAnnouncements
        // Approval events reach the people they concern as messages.
        approvals.listeners += { event, r ->
            val text = "${r.docNo} ${r.request.title}"
            when (event) {
                "submitted", "advanced", "transferred" ->
                    r.step.approverIds.forEach { office.notify(it, "有新的审批待处理", text, "approvals/${r.id}") }
                "approved" -> office.notify(r.requesterId, "你的申请已通过", text, "approvals/${r.id}")
                "rejected" -> office.notify(r.requesterId, "你的申请被驳回", text, "approvals/${r.id}")
            }
        }
        home.officeTaskCounts = office::officeTaskCounts
        server.executor = Executors.newFixedThreadPool(4)
        server.createContext("/") { exchange -> serve(exchange) }
    }

    /** The address a user types into the app's server setting. */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    fun start(): MesBackend = apply { server.start() }

    override fun close() {
        server.stop(0)
        (server.executor as? java.util.concurrent.ExecutorService)?.shutdownNow()
    }

    /**
     * Registers a route; [pattern] is relative to /api/v1/mobile, with {name} segments. Literal
     * segments win over parameters, so "oa/approvals/meta" matches before "oa/approvals/{approval}".
     */
    fun route(method: String, pattern: String, auth: Boolean = true, handler: (Req) -> Reply) {
        routes += Route(method, pattern.trim('/').split('/'), auth, handler)
    }
    fun get(pattern: String, handler: (Req) -> Reply) = route("GET", pattern, handler = handler)
    fun post(pattern: String, handler: (Req) -> Reply) = route("POST", pattern, handler = handler)

    // ---- envelope ----

    fun <T> ok(serializer: KSerializer<T>, data: T, message: String? = null, meta: Map<String, Any?>? = null): Reply =
        Reply(200, buildJsonObject {
            put("data", json.encodeToJsonElement(serializer, data))
            message?.let { put("message", JsonPrimitive(it)) }
            meta?.let { put("meta", toJson(it)) }
        }.toString())

    inline fun <reified T> ok(data: T, message: String? = null, meta: Map<String, Any?>? = null): Reply =
        ok(serializer<T>(), data, message, meta)

    /** Page [items] as the list endpoints do: meta.current_page, per_page, total, has_more. */
    inline fun <reified T> page(req: Req, items: List<T>, extraMeta: Map<String, Any?> = emptyMap()): Reply {
        val page = req.q("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val perPage = req.q("per_page")?.toIntOrNull()?.coerceIn(1, 100) ?: 20
        val slice = items.drop((page - 1) * perPage).take(perPage)
        return ok(slice, meta = mapOf("current_page" to page, "per_page" to perPage, "total" to items.size,
            "has_more" to (page * perPage < items.size)) + extraMeta)
    }

    fun toJson(value: Any?): JsonElement = when (value) {
        null -> JsonNull
        is JsonElement -> value
        is Number -> JsonPrimitive(value)
        is Boolean -> JsonPrimitive(value)
        is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toJson(v) })
        is Iterable<*> -> kotlinx.serialization.json.JsonArray(value.map { toJson(it) })
        else -> JsonPrimitive(value.toString())
    }

    // ---- shared state helpers ----

    /** Runs [block] under the backend's one lock: every area changes its state through this. */
    fun <T> locked(block: () -> T): T = synchronized(lock) { block() }

    fun issueToken(userId: Long): String = locked {
        java.util.UUID.randomUUID().toString().replace("-", "").also { tokens[it] = userId }
    }
    fun revokeToken(token: String) { locked { tokens.remove(token) } }
    /** Ends every session of [userId]: their next call answers 401. */
    fun revokeUser(userId: Long) { locked { tokens.values.removeIf { it == userId } } }

    /**
     * Runs [block] once per (user, scope, key): a repeat returns the stored reply with
     * data.idempotent_replay = true and changes nothing.
     */
    fun idempotent(req: Req, scope: String, block: () -> Reply): Reply = locked {
        val key = req.idempotencyKey() ?: return@locked block()
        val slot = "${req.me().id}|$scope|$key"
        replays[slot]?.let { stored ->
            val obj = json.parseToJsonElement(stored.body).jsonObject
            val data = obj["data"]
            val marked = if (data is JsonObject) JsonObject(data + ("idempotent_replay" to JsonPrimitive(true))) else data
            return@locked Reply(stored.status, JsonObject(obj + ("data" to (marked ?: JsonNull))).toString())
        }
        block().also { if (it.status in 200..299) replays[slot] = it }
    }

    // ---- HTTP ----

    private fun serve(exchange: HttpExchange) {
        val reply = try {
            dispatch(exchange)
        } catch (fail: ApiFail) {
            errorReply(fail)
        } catch (e: kotlinx.serialization.SerializationException) {
            errorReply(ApiFail(422, "请求内容格式不正确：${e.message}"))
        } catch (e: Exception) {
            e.printStackTrace()
            errorReply(ApiFail(500, "服务端内部错误：${e.message}"))
        }
        val bytes = reply.body.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(reply.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun errorReply(fail: ApiFail): Reply = Reply(fail.status, buildJsonObject {
        put("message", JsonPrimitive(fail.message))
        fail.code?.let { put("code", JsonPrimitive(it)) }
        fail.errors?.let { put("errors", toJson(it)) }
        fail.data?.let { put("data", it) }
    }.toString())

    private fun dispatch(exchange: HttpExchange): Reply {
        val method = exchange.requestMethod.uppercase()
        val path = exchange.requestURI.rawPath
        log += "$method $path"
        beforeServe("$method ${exchange.requestURI}")
        if (!path.startsWith(PREFIX)) throw ApiFail(404, "未找到对应记录或无权访问。")
        val segments = path.removePrefix(PREFIX).trim('/').split('/').map { URLDecoder.decode(it, "UTF-8") }
        val match = routes.filter { it.method == method && it.segments.size == segments.size }
            .mapNotNull { route -> bind(route.segments, segments)?.let { route to it } }
            .maxByOrNull { (route, _) -> route.segments.count { !it.startsWith("{") } }
            ?: throw ApiFail(404, "未找到对应记录或无权访问。")
        val (route, params) = match
        val query = exchange.requestURI.rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            URLDecoder.decode(k, "UTF-8") to URLDecoder.decode(v, "UTF-8")
        }
        val headers = exchange.requestHeaders.entries.associate { it.key.lowercase() to it.value.first() }
        val token = headers["authorization"]?.removePrefix("Bearer ")?.trim()
        val user = token?.let { t -> locked { tokens[t] }?.let { auth.user(it) } }
        if (route.auth && user == null) throw ApiFail(401, "登录状态已失效，请重新登录。")
        val body = exchange.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        return route.handler(Req(method, params, query, headers, body, user, token))
    }

    private fun bind(pattern: List<String>, actual: List<String>): Map<String, String>? {
        val params = HashMap<String, String>()
        pattern.zip(actual).forEach { (p, a) ->
            if (p.startsWith("{")) params[p.trim('{', '}')] = a else if (p != a) return null
        }
        return params
    }
}
