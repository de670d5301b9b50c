/*
 * Wraps a panel's HTTP JSON API using OkHttp and kotlinx.serialization: login, password-reset code
 * and reset, subscription details, node and notice lists, profile download and a reachability
 * check. Each public call is a suspend function that moves to Dispatchers.IO and builds its
 * request from a base URL normalised by clean. Most calls hand the request to executeJson, which
 * turns a non-2xx status into an IOException and passes the body text to a per-call parser. One
 * client and one Json configuration are shared by every call.
 */
package com.weltetia.android.data

import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The default client allows 12 seconds to connect and 30 seconds per read, and callers may inject
 * their own.
 */
class XBoardApi(
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(12, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Unknown keys and loosely formatted JSON are accepted, so extra server fields never break
     * decoding; with explicitNulls off, null properties are omitted when encoding.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
        explicitNulls = false
    }
    private val mediaJson = "application/json; charset=utf-8".toMediaType()

    suspend fun login(baseUrl: String, email: String, password: String): LoginData = withContext(Dispatchers.IO) {
        val body = json.encodeToString(LoginRequest(email, password)).toRequestBody(mediaJson)
        val request = Request.Builder()
            .url("${clean(baseUrl)}/api/v1/passport/auth/login")
            .post(body)
            .header("Accept", "application/json")
            .build()
        executeJson(request) { text ->
            val envelope = json.decodeFromString<ApiEnvelope<LoginData>>(text)
            // A 2xx reply whose envelope has no data still fails, using the server's message when
            // present and a fixed fallback otherwise.
            envelope.data ?: throw IOException(envelope.message ?: "登录失败")
        }
    }

    suspend fun sendPasswordResetCode(baseUrl: String, email: String) = withContext(Dispatchers.IO) {
        // The check runs before any request is built and throws IllegalArgumentException rather
        // than IOException, so a plain-HTTP base URL never sends the email.
        require(clean(baseUrl).startsWith("https://")) { "找回密码必须使用 HTTPS" }
        val body = json.encodeToString(mapOf("email" to email)).toRequestBody(mediaJson)
        val request = Request.Builder()
            .url("${clean(baseUrl)}/api/v1/passport/comm/sendEmailVerify")
            .post(body)
            .header("Accept", "application/json")
            .build()
        // Both reset calls judge success by the body's status field rather than by the HTTP code
        // alone.
        executeJson(request) { text -> ensureResetSuccess(text) }
    }

    suspend fun resetPassword(baseUrl: String, email: String, code: String, password: String) =
        withContext(Dispatchers.IO) {
            require(clean(baseUrl).startsWith("https://")) { "找回密码必须使用 HTTPS" }
            val body = json.encodeToString(mapOf("email" to email, "email_code" to code, "password" to password))
                .toRequestBody(mediaJson)
            val request = Request.Builder()
                .url("${clean(baseUrl)}/api/v1/passport/auth/forget")
                .post(body)
                .header("Accept", "application/json")
                .build()
            executeJson(request) { text -> ensureResetSuccess(text) }
        }

    private fun ensureResetSuccess(text: String) {
        // Success requires a top-level status string equal to "success". A 2xx body without it
        // throws, carrying the message field when there is one.
        val status = json.parseToJsonElement(text).jsonObject["status"]?.jsonPrimitive?.contentOrNull
        if (status != "success") {
            val message = json.parseToJsonElement(text).jsonObject["message"]?.jsonPrimitive?.contentOrNull
            throw IOException(message ?: "操作未完成")
        }
    }

    suspend fun subscription(baseUrl: String, authData: String): SubscriptionData = withContext(Dispatchers.IO) {
        val request = authedRequest("${clean(baseUrl)}/api/v1/user/getSubscribe", authData).build()
        executeJson(request) { text ->
            val envelope = json.decodeFromString<ApiEnvelope<SubscriptionData>>(text)
            envelope.data ?: throw IOException(envelope.message ?: "无法读取套餐信息")
        }
    }

    /**
     * If data is missing or not an array, the result is an empty list, and entries that parseNode
     * rejects are dropped silently.
     */
    suspend fun nodes(baseUrl: String, authData: String): List<NodeSummary> = withContext(Dispatchers.IO) {
        val request = authedRequest("${clean(baseUrl)}/api/v1/user/server/fetch", authData).build()
        executeJson(request) { text ->
            val array = json.parseToJsonElement(text).jsonObject["data"] as? JsonArray ?: JsonArray(emptyList())
            array.mapNotNull(::parseNode)
        }
    }

    suspend fun notices(baseUrl: String, authData: String): List<NoticeData> = withContext(Dispatchers.IO) {
        val request = authedRequest("${clean(baseUrl)}/api/v1/user/notice/fetch", authData).build()
        executeJson(request) { text ->
            val data = json.parseToJsonElement(text).jsonObject["data"] as? JsonArray ?: JsonArray(emptyList())
            data.mapNotNull { element ->
                val item = element as? JsonObject ?: return@mapNotNull null
                val id = item["id"]?.jsonPrimitive?.longOrNull ?: return@mapNotNull null
                val title = item["title"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val content = item["content"]?.jsonPrimitive?.contentOrNull.orEmpty()
                val createdAt = item["created_at"]?.jsonPrimitive?.longOrNull
                when {
                    title.isBlank() && content.isBlank() -> null
                    // For example, a blank title with content "x" yields a notice with the default
                    // title and content "x".
                    title.isBlank() -> NoticeData(id, "WelteTia 公告", content, createdAt)
                    else -> NoticeData(id, title, content, createdAt)
                }
            }
        }
    }

    suspend fun fetchMihomoProfile(baseUrl: String, sub: SubscriptionData): String = withContext(Dispatchers.IO) {
        // The URL is picked in order: subscribe_url if it starts with "http" (which includes
        // https), otherwise base/s/token for a non-blank token, otherwise an error. For example, a
        // null subscribe_url with token "abc" and base "B/" gives "B/s/abc".
        val url = sub.subscribe_url
            ?.takeIf { it.startsWith("http") }
            ?: sub.token?.takeIf { it.isNotBlank() }?.let { "${clean(baseUrl)}/s/$it" }
            ?: throw IOException("XBoard 没有返回订阅地址")

        val request = Request.Builder()
            .url(url)
            .get()
            .header("Accept", "text/yaml,text/plain,*/*")
            .header("User-Agent", "meta")
            .build()
        // This call bypasses executeJson because the body is YAML or text, not JSON. An empty or
        // blank body also counts as a failure.
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful || body.isBlank()) {
                throw IOException("订阅下载失败：HTTP ${response.code}")
            }
            body
        }
    }

    suspend fun ping(baseUrl: String): Boolean = withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url("${clean(baseUrl)}/api/v1/guest/comm/config")
            .get()
            .build()
        // A thrown exception during the call maps to false, and only a 2xx status maps to true.
        runCatching { client.newCall(request).execute().use { it.isSuccessful } }.getOrDefault(false)
    }

    private fun authedRequest(url: String, authData: String): Request.Builder {
        // The prefix test ignores case, so "bearer x" is sent unchanged and a bare token gains
        // "Bearer ".
        val auth = if (authData.startsWith("Bearer ", ignoreCase = true)) authData else "Bearer $authData"
        return Request.Builder()
            .url(url)
            .get()
            .header("Authorization", auth)
            .header("Accept", "application/json")
            .header("User-Agent", "WelteTia/0.1.1-tv Android")
    }

    /**
     * Only a numeric id is required. A missing type becomes "unknown", a missing name becomes
     * "Node <id>", and a missing is_online counts as online.
     */
    private fun parseNode(element: JsonElement): NodeSummary? {
        val obj = element as? JsonObject ?: return null
        val id = obj["id"]?.jsonPrimitive?.longOrNull ?: return null
        val type = obj["type"]?.jsonPrimitive?.contentOrNull ?: "unknown"
        val name = obj["name"]?.jsonPrimitive?.contentOrNull ?: "Node $id"
        val rate = obj["rate"]?.jsonPrimitive?.doubleOrNull
        val online = obj["is_online"]?.jsonPrimitive?.booleanOrNull ?: true
        // Tags may arrive as an array or as one primitive. Non-primitive array items and JSON
        // nulls are skipped.
        val tags = when (val t = obj["tags"]) {
            is JsonArray -> t.mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
            is JsonPrimitive -> listOfNotNull(t.contentOrNull)
            else -> emptyList()
        }
        return NodeSummary(id, type, name, rate, tags, online)
    }

    /**
     * The body is read in full before the status check so an error reply's message can be used. If
     * that body is not a JSON object, the message falls back to the HTTP code. Exceptions from the
     * parser propagate, and use still closes the response.
     */
    private fun <T> executeJson(request: Request, parser: (String) -> T): T {
        client.newCall(request).execute().use { response ->
            val body = response.body?.string().orEmpty()
            if (!response.isSuccessful) {
                val msg = runCatching { json.parseToJsonElement(body).jsonObject["message"]?.jsonPrimitive?.contentOrNull }.getOrNull()
                throw IOException(msg ?: "HTTP ${response.code}")
            }
            return parser(body)
        }
    }

    /**
     * Trims whitespace and every trailing slash, so " X/// " becomes "X" before paths are
     * appended.
     */
    private fun clean(baseUrl: String): String = baseUrl.trim().trimEnd('/')
}
