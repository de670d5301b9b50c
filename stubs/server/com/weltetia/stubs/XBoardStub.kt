// Stand-in for the XBoard panel and the app's config/update hosts, for tests and the start command; not the real panel.
package com.weltetia.stubs

import com.sun.net.httpserver.*
import kotlinx.serialization.json.*
import java.io.File
import java.net.*
import java.security.*
import java.util.UUID
import java.util.concurrent.*
import javax.net.ssl.*
import kotlin.concurrent.thread

object XBoardStub {
    const val BASE = "https://localhost"
    private val rnd = SecureRandom()

    class Account(val email: String, var password: String, val plan: String, val transferEnable: Long, val u: Long, val d: Long, val expiredAt: Long) {
        val token = UUID.randomUUID().toString().replace("-", "")
    }
    class Node(val id: Long, val type: String, val name: String, val rate: Double, val tags: List<String>, val online: Boolean, val server: String, val port: Int)
    class Notice(val id: Long, val title: String, val content: String, val createdAt: Long)

    val accounts: MutableList<Account> = CopyOnWriteArrayList()
    val nodes: MutableList<Node> = CopyOnWriteArrayList()
    val notices: MutableList<Notice> = CopyOnWriteArrayList()
    @Volatile var update = JsonObject(emptyMap())
    @Volatile var remoteConfigUp = true
    val outbox = File("target/stubs/outbox.txt")
    private val codes = ConcurrentHashMap<String, String>()
    private var server: HttpsServer? = null
    private val apkBytes = ByteArray(64 * 1024) { (it * 31).toByte() }

    fun lastCode(email: String): String? = synchronized(outbox) {
        outbox.takeIf { it.exists() }?.readLines()?.lastOrNull { it.startsWith("$email ", true) }?.substringAfter(' ')
    }

    @Synchronized fun start() {
        if (server == null) {
            val pw = "changeit".toCharArray()
            val kmf = KeyManagerFactory.getInstance("PKIX").apply { init(KeyStore.getInstance(File("target/stubs/server.p12"), pw), pw) }
            val s = HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 0)
            s.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) })
            s.executor = Executors.newCachedThreadPool { r -> Thread(r, "xboard-stub").apply { isDaemon = true } }
            s.createContext("/") { ex -> try { ex.route() } catch (e: Exception) { runCatching { ex.json(400, msg("Bad Request")) } } finally { ex.close() } }
            thread(isDaemon = true) { s.start() }.join() // so the dispatcher thread is a daemon too
            server = s
        }
        reset()
    }

    @Synchronized fun reset() {
        val d = Json.parseToJsonElement(File("stubs/server/xboard-data.json").readText()).jsonObject
        fun arr(k: String) = d[k]!!.jsonArray.map { it.jsonObject }
        fun JsonObject.p(k: String) = this[k]!!.jsonPrimitive
        fun JsonObject.t(k: String) = p(k).content
        fun JsonObject.l(k: String) = p(k).long
        accounts.clear(); nodes.clear(); notices.clear()
        arr("accounts").mapTo(accounts) { Account(it.t("email"), it.t("password"), it.t("plan"), it.l("transfer_enable"), it.l("u"), it.l("d"), it.l("expired_at")) }
        arr("nodes").mapTo(nodes) {
            Node(it.l("id"), it.t("type"), it.t("name"), it.p("rate").double, it["tags"]!!.jsonArray.map { t -> t.jsonPrimitive.content },
                it.p("is_online").boolean, it.t("server"), it.p("port").int)
        }
        arr("notices").mapTo(notices) { Notice(it.l("id"), it.t("title"), it.t("content"), it.l("created_at")) }
        update = d["update"]!!.jsonObject
        remoteConfigUp = true
        codes.clear()
    }

    @JvmStatic fun main(args: Array<String>) {
        start()
        println("XBoard stub on https://127.0.0.1:443 ($BASE)")
        Thread.currentThread().join()
    }

    private fun j(v: Any?): JsonElement = when (v) {
        is JsonElement -> v; is String -> JsonPrimitive(v); is Number -> JsonPrimitive(v); is Boolean -> JsonPrimitive(v)
        is List<*> -> JsonArray(v.map(::j)); else -> JsonNull
    }
    private fun o(vararg p: Pair<String, Any?>) = JsonObject(p.associate { it.first to j(it.second) })
    private fun msg(m: String) = o("message" to m)
    private fun data(v: Any?) = o("data" to v)
    private val ok = o("status" to "success", "data" to true)
    private fun q(s: String) = JsonPrimitive(s).toString()
    private fun JsonObject.s(k: String) = this[k]?.jsonPrimitive?.contentOrNull
    private fun account(email: String?) = accounts.firstOrNull { it.email.equals(email, true) }

    private fun HttpExchange.send(code: Int, body: ByteArray, type: String = "application/json; charset=utf-8") {
        responseHeaders.set("Content-Type", type)
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.write(body)
    }
    private fun HttpExchange.json(code: Int, e: JsonElement) = send(code, e.toString().toByteArray())
    private fun HttpExchange.body() = Json.parseToJsonElement(requestBody.readBytes().decodeToString()).jsonObject

    private fun HttpExchange.route() {
        val path = requestURI.path
        val apk = runCatching { URI(update.s("apk_url")).path }.getOrNull()
        when (val r = "$requestMethod $path") {
            "GET /RemoteConfig.json", "GET /api/android-client.json" ->
                if (remoteConfigUp) json(200, o("xboard_base_urls" to listOf(BASE))) else json(503, msg("Service Unavailable"))
            "GET /api/android-tv.json" -> json(200, update)
            "GET $apk" -> send(200, apkBytes, "application/vnd.android.package-archive")
            "GET /api/v1/guest/comm/config" -> json(200, data(o("is_email_verify" to 1, "app_description" to "WelteTia")))
            "POST /api/v1/passport/auth/login" -> {
                val b = body()
                val a = account(b.s("email"))?.takeIf { it.password == b.s("password") } ?: return json(400, msg("Incorrect email or password"))
                json(200, data(o("token" to a.token, "auth_data" to a.token, "is_admin" to false)))
            }
            "POST /api/v1/passport/comm/sendEmailVerify" -> {
                val a = account(body().s("email")) ?: return json(400, msg("Email is not registered"))
                val code = (100000 + rnd.nextInt(900000)).toString()
                codes[a.email] = code
                synchronized(outbox) { outbox.parentFile.mkdirs(); outbox.appendText("${a.email} $code\n") }
                json(200, ok)
            }
            "POST /api/v1/passport/auth/forget" -> {
                val b = body(); val a = account(b.s("email")); val pw = b.s("password")
                if (a == null || pw.isNullOrEmpty() || !codes.remove(a.email, b.s("email_code")))
                    return json(400, o("status" to "fail", "message" to "Incorrect email verification code"))
                a.password = pw
                json(200, ok)
            }
            "GET /api/v1/user/getSubscribe", "GET /api/v1/user/server/fetch", "GET /api/v1/user/notice/fetch" -> {
                val a = accounts.firstOrNull { requestHeaders.getFirst("Authorization") == "Bearer ${it.token}" } ?: return json(403, msg("未登录或登陆已过期"))
                json(200, when {
                    "Sub" in path -> data(o("plan" to o("name" to a.plan), "token" to a.token, "subscribe_url" to "$BASE/s/${a.token}",
                        "expired_at" to a.expiredAt, "u" to a.u, "d" to a.d, "transfer_enable" to a.transferEnable, "email" to a.email))
                    "server" in path -> data(nodes.map { o("id" to it.id, "type" to it.type, "name" to it.name, "rate" to it.rate, "tags" to it.tags, "is_online" to it.online) })
                    else -> notices.toList().let { ns -> o("data" to ns.map { o("id" to it.id, "title" to it.title, "content" to it.content, "created_at" to it.createdAt) }, "total" to ns.size) }
                })
            }
            else -> {
                if (!r.startsWith("GET /s/")) return json(404, msg("Not Found"))
                val a = accounts.firstOrNull { path == "/s/${it.token}" } ?: return json(403, msg("Forbidden"))
                val ns = nodes.toList()
                send(200, buildString {
                    append("mixed-port: 7890\nmode: rule\nproxies:\n")
                    ns.forEach { append("  - {name: ${q(it.name)}, type: ss, server: ${q(it.server)}, port: ${it.port}, cipher: aes-128-gcm, password: ${q(a.token)}}\n") }
                    append("proxy-groups:\n  - {name: \"节点选择\", type: select, proxies: [${ns.joinToString(", ") { q(it.name) }}]}\nrules:\n  - \"MATCH,节点选择\"\n")
                }.toByteArray(), "text/yaml; charset=utf-8")
            }
        }
    }
}
