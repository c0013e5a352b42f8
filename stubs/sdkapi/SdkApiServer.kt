/*
 * REPLACEMENT SERVER, not the real SDK API server, which can't be had here: a small HTTP server
 * (the JDK's HttpServer, on 127.0.0.1) that answers the five calls of ApiServices from its own
 * memory. A run or test seeds its API keys and directory, starts it, and points the SDK at it
 * with the system property omisdk.baseUrl (see baseUrl).
 */
package sdkapi

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID

class SdkApiServer(private val realm: String) {
    class User(val extension: String, val uuid: String, val fullName: String, val avatarUrl: String, val password: String?)

    private val gson = Gson()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val apiKeys = mutableSetOf<String>()
    private val users = mutableListOf<User>()

    /** The paths asked for, in order. */
    val requests = mutableListOf<String>()

    /** Device infos stored per extension, by device id. */
    val devices = mutableMapOf<String, MutableMap<String, JsonObject>>()

    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            synchronized(this) { handle(exchange) }
        }
    }

    fun addApiKey(key: String) = synchronized(this) { apiKeys.add(key) }

    /** A directory entry; with a password it is also an extension that may call the API. */
    fun addUser(extension: String, uuid: String, fullName: String, avatarUrl: String = "", password: String? = null) =
        synchronized(this) { users.add(User(extension, uuid, fullName, avatarUrl, password)) }

    fun start(): SdkApiServer {
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimStart('/')
        requests += path
        val body = exchange.requestBody.bufferedReader().readText()
        val json = if (body.isBlank()) JsonObject() else gson.fromJson(body, JsonObject::class.java)
        if (path == "api/call_center/extensions/init") {
            if (exchange.requestHeaders.getFirst("x-api-key") !in apiKeys) {
                return reply(exchange, 200, envelope(401, "invalid api key", null))
            }
            return reply(exchange, 200, envelope(200, "ok", initAccount(json)))
        }
        val caller = users.firstOrNull {
            it.password != null && it.extension == exchange.requestHeaders.getFirst("extension") &&
                realm == exchange.requestHeaders.getFirst("domain") &&
                it.password == exchange.requestHeaders.getFirst("password")
        } ?: return reply(exchange, 401, envelope(401, "unauthorized", null))
        val known = devices.getOrPut(caller.extension) { mutableMapOf() }
        when {
            path == "mobile_sdk/add_device_infos" ->
                json.getAsJsonArray("device_infos").forEach {
                    known[it.asJsonObject["device_id"].asString] = it.asJsonObject
                }
            path == "mobile_sdk/internal_phone/devices/add_or_remove" ->
                if (json["type"].asString == "remove") {
                    known.remove(json["remove_device_id"].asString)
                } else {
                    known[json["device_info"].asJsonObject["device_id"].asString] = json["device_info"].asJsonObject
                }
            path.startsWith("mobile_sdk/extensions/detail/") -> {
                val key = path.removePrefix("mobile_sdk/extensions/detail/")
                val bySip = exchange.requestURI.query == "type=sip_user"
                val user = users.firstOrNull { if (bySip) it.extension == key else it.uuid == key }
                    ?: return reply(exchange, 200, envelope(404, "not found", null))
                return reply(exchange, 200, envelope(200, "ok", mapOf(
                    "extension" to user.extension, "uuid" to user.uuid,
                    "full_name" to user.fullName, "avatar_url" to user.avatarUrl
                )))
            }
            else -> return reply(exchange, 404, envelope(404, "not found", null))
        }
        reply(exchange, 200, envelope(200, "ok", null))
    }

    /** The PBX account of the user, made on the first init of that usr_uuid and kept. */
    private fun initAccount(json: JsonObject): Map<String, Any?> {
        val usrUuid = json["usr_uuid"].asString
        val user = users.firstOrNull { it.uuid == usrUuid && it.password != null } ?: User(
            (users.mapNotNull { it.extension.toIntOrNull() }.maxOrNull()?.plus(1) ?: 100).toString(),
            usrUuid, json["full_name"].asString, "", UUID.randomUUID().toString().take(12)
        ).also { users.add(it) }
        return mapOf(
            "usr_uuid" to usrUuid,
            "pbx_account" to mapOf(
                "display_name" to user.fullName, "sip_user" to user.extension,
                "sip_password" to user.password, "sip_web_socket_server" to "", "sip_realm" to realm,
                "sip_proxy" to "127.0.0.1", "sip_proxy_port" to "5060", "stun_servers" to emptyList<Any>(),
                "transport" to listOf("TCP"), "use_opus" to false, "opus_quality" to 0, "host" to "127.0.0.1"
            )
        )
    }

    private fun envelope(code: Int, message: String, payload: Any?) =
        mapOf("status_code" to code, "message" to message, "payload" to payload)

    private fun reply(exchange: HttpExchange, status: Int, body: Map<String, Any?>) {
        val bytes = gson.toJson(body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }
}
