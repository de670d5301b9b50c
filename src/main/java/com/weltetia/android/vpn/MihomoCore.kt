/*
 * Drives the native Mihomo library through the Clash bridge: it loads the library and checks the
 * bridge ABI, copies and validates a profile before a quick setup, switches proxy groups to a
 * chosen node, and reads traffic counters. Requests go through invoke, which tags each one with an
 * id from a shared counter, sends it as a JSON action and suspends until the native callback
 * resumes it. setup calls load itself before any other native call.
 */
package com.weltetia.android.vpn

import android.content.Context
import android.os.Build
import io.github.oviron.libmihomo.Clash
import java.io.File
import java.util.Locale
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

class MihomoCore(private val context: Context) {
    private val json = Json { ignoreUnknownKeys = true; isLenient = true }
    /**
     * Ids start at 1 and are taken atomically, so concurrent invoke calls never share an id.
     */
    private val ids = AtomicLong(1)

    fun load() {
        if (Clash.isLoaded()) return
        Clash.load(context.applicationInfo.nativeLibraryDir)
        require(Clash.bridgeABI() == 3) { "Mihomo bridge ABI 不匹配：${Clash.bridgeABI()}" }
    }

    suspend fun setup(profilePath: String) {
        load()
        val target = File(context.filesDir, "config.yaml")
        val source = File(profilePath)
        // The copy is skipped when the profile already is the target, because copyTo with
        // overwrite deletes the target first and would destroy the source.
        if (source.absolutePath != target.absolutePath) source.copyTo(target, overwrite = true)
        require(target.isFile && target.length() > 0) { "配置文件为空" }
        val validation = invoke("validateConfig", JsonPrimitive(target.absolutePath))
        val validationError = validation["data"]?.jsonPrimitive?.contentOrNull.orEmpty()
        // validateConfig returns any problem as a string in data, so blank or missing data means
        // the file is valid.
        check(validationError.isBlank()) { "配置校验失败：$validationError" }
        // A null callback value becomes an empty string and counts as success. The isActive check
        // ignores a callback that arrives after cancellation.
        val error = suspendCancellableCoroutine { cont ->
            Clash.quickSetup(
                """{"home-dir":${JsonPrimitive(context.filesDir.absolutePath)},"version":${Build.VERSION.SDK_INT}}""",
                """{"selected-map":{}}"""
            ) { if (cont.isActive) cont.resume(it.orEmpty()) }
        }
        check(error.isBlank()) { "Mihomo 配置失败：$error" }
    }

    suspend fun selectNode(nodeName: String, globalFirst: Boolean) {
        if (nodeName.isBlank()) return
        val proxies = json.parseToJsonElement(
            invoke("getProxies", JsonNull)["data"]?.jsonPrimitive?.contentOrNull
                ?: error("Mihomo 没有返回代理列表")
        ).jsonObject["proxies"] as? JsonObject ?: error("Mihomo 代理列表格式异常")
        // This collects each group whose "all" list contains the node. For example, with
        // globalFirst, GLOBAL, Proxy and Auto sort to priorities 0, 1 and 10. sortedBy is stable,
        // so ties keep map order.
        val groups = proxies.mapNotNull { (group, raw) ->
            val item = raw as? JsonObject ?: return@mapNotNull null
            val options = item["all"] as? JsonArray ?: return@mapNotNull null
            if (options.any { it.jsonPrimitive.contentOrNull == nodeName }) group else null
        }.sortedBy { groupPriority(it, globalFirst) }
        check(groups.isNotEmpty()) { "所选节点未出现在 Mihomo 配置中：$nodeName" }
        var changed = 0
        var failure: Throwable? = null
        for (group in groups) {
            // runCatching is inline, so the return below leaves selectNode as soon as GLOBAL
            // switches. Other failures are recorded and the loop goes on.
            runCatching {
                invoke("changeProxy", JsonPrimitive(buildJsonObject { put("group-name", group); put("proxy-name", nodeName) }.toString()))
                changed++
                if (globalFirst && group.equals("GLOBAL", true)) return
            }.onFailure { failure = it }
        }
        // Any single successful switch is enough. Otherwise the last recorded failure is thrown.
        if (changed == 0) throw failure ?: IllegalStateException("无法切换到节点：$nodeName")
    }

    // Lower values are tried first when switching groups.
    private fun groupPriority(name: String, globalFirst: Boolean) =
        when {
            globalFirst && name.equals("GLOBAL", true) -> 0
            name.lowercase(Locale.ROOT).let {
                it.contains("节点选择") || it.contains("手动") || it == "proxy" || it.contains("select")
            } -> 1
            name.lowercase(Locale.ROOT).let {
                it.contains("proxy") || it.contains("代理")
            } -> 2
            else -> 10
        }

    suspend fun invoke(method: String, data: JsonElement): JsonObject =
        suspendCancellableCoroutine { cont ->
            val action = buildJsonObject {
                put("id", ids.getAndIncrement().toString())
                put("method", method)
                put("data", data)
            }.toString()
            Clash.invokeAction(action) { value ->
                if (cont.isActive) {
                    runCatching { json.parseToJsonElement(value.orEmpty()).jsonObject }
                        .onSuccess { out ->
                            val code = out["code"]?.jsonPrimitive?.intOrNull ?: 0
                            if (code == 0) cont.resume(out)
                            else cont.resumeWithException(IllegalStateException(out["data"]?.toString() ?: "Mihomo 调用失败"))
                        }
                        .onFailure(cont::resumeWithException)
                }
            }
        }

    fun traffic(): Pair<Long, Long> = runCatching {
        val out = json.parseToJsonElement(Clash.getTraffic()).jsonObject
        // Either key casing is accepted. A missing or non-numeric value becomes 0, and any parse
        // failure yields 0 to 0.
        val up = out["up"]?.jsonPrimitive?.longOrNull ?: out["Up"]?.jsonPrimitive?.longOrNull ?: 0L
        val down = out["down"]?.jsonPrimitive?.longOrNull ?: out["Down"]?.jsonPrimitive?.longOrNull ?: 0L
        up to down
    }.getOrDefault(0L to 0L)

    fun stop() {
        // Each call is guarded separately, so a failing stopTun still clears the listener.
        runCatching { Clash.stopTun() }
        runCatching { Clash.setEventListener(null) }
    }
}
