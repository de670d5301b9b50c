// Stand-in for the libmihomo native bridge, which no registry here serves: it loads and checks the Mihomo
// config, keeps the proxy groups and their choices, and counts the bytes read from the TUN descriptor.
// It moves no traffic. Only the members that the app calls are here.
package io.github.oviron.libmihomo

import java.io.File
import java.io.FileInputStream
import java.util.concurrent.atomic.AtomicLong
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject
import org.yaml.snakeyaml.Yaml

object Clash {
    private class Group(val type: String, val all: List<String>, var now: String)

    private var loaded = false
    private var groups = linkedMapOf<String, Group>()
    private var listener: ((String?) -> Unit)? = null
    private val up = AtomicLong()
    private var tunReader: Thread? = null

    fun isLoaded() = loaded
    fun load(libraryDir: String?) { loaded = true }
    fun bridgeABI() = 3

    fun setEventListener(listener: ((String?) -> Unit)?) { this.listener = listener }

    /** Loads config.yaml from the home dir named in [initParams]; the callback gets "" or the error. */
    fun quickSetup(initParams: String, setupParams: String, callback: (String?) -> Unit) {
        val home = Json.parseToJsonElement(initParams).jsonObject["home-dir"]!!.jsonPrimitive.content
        callback(runCatching { groups = readGroups(File(home, "config.yaml")) }.exceptionOrNull()?.let { it.message ?: it.toString() }.orEmpty())
    }

    fun invokeAction(action: String, callback: (String?) -> Unit) {
        val request = Json.parseToJsonElement(action).jsonObject
        val data = request["data"]?.jsonPrimitive?.contentOrNull.orEmpty()
        val result = runCatching {
            when (request["method"]?.jsonPrimitive?.content) {
                "validateConfig" -> runCatching { readGroups(File(data)); "" }.getOrElse { it.message ?: it.toString() }
                "getProxies" -> proxies()
                "changeProxy" -> {
                    val change = Json.parseToJsonElement(data).jsonObject
                    val name = change["group-name"]?.jsonPrimitive?.content
                    val proxy = change["proxy-name"]?.jsonPrimitive?.content
                    val group = groups[name] ?: error("group not found: $name")
                    require(proxy in group.all) { "proxy $proxy not in group $name" }
                    group.now = proxy!!
                    ""
                }
                else -> error("unknown method")
            }
        }
        callback(buildJsonObject {
            put("id", request["id"] ?: JsonPrimitive(""))
            put("code", if (result.isSuccess) 0 else 1)
            put("data", result.getOrElse { it.message ?: it.toString() })
        }.toString())
    }

    /** Counts the bytes that the app side writes into the TUN, until [stopTun]. */
    fun startTun(fd: Int) {
        stopTun()
        tunReader = Thread {
            runCatching {
                FileInputStream("/proc/self/fd/$fd").use { input ->
                    val buffer = ByteArray(4096)
                    while (!Thread.currentThread().isInterrupted) {
                        val read = input.read(buffer)
                        if (read > 0) up.addAndGet(read.toLong()) else Thread.sleep(100)
                    }
                }
            }
        }.apply { isDaemon = true; start() }
    }

    fun stopTun() {
        tunReader?.interrupt()
        tunReader = null
    }

    /** Bytes since the last call, as Mihomo's per-second traffic. */
    fun getTraffic(): String = buildJsonObject { put("up", up.getAndSet(0)); put("down", 0) }.toString()

    private fun proxies(): String = buildJsonObject {
        putJsonObject("proxies") {
            for ((name, group) in groups) putJsonObject(name) {
                put("type", group.type)
                put("now", group.now)
                putJsonArray("all") { group.all.forEach { add(JsonPrimitive(it)) } }
            }
        }
    }.toString()

    private fun readGroups(file: File): LinkedHashMap<String, Group> {
        val config = Yaml().load<Any?>(file.readText()) as? Map<*, *> ?: error("config is not a YAML mapping")
        val proxies = (config["proxies"] as? List<*>).orEmpty().mapNotNull { (it as? Map<*, *>)?.get("name")?.toString() }
        require(proxies.isNotEmpty()) { "config has no proxies" }
        val result = linkedMapOf<String, Group>()
        for (item in (config["proxy-groups"] as? List<*>).orEmpty()) {
            val group = item as? Map<*, *> ?: continue
            val all = (group["proxies"] as? List<*>).orEmpty().map { it.toString() }
            result[group["name"].toString()] = Group(group["type"]?.toString() ?: "select", all, all.firstOrNull().orEmpty())
        }
        // Mihomo adds GLOBAL, which holds every proxy and group.
        val global = proxies + result.keys
        result["GLOBAL"] = Group("select", global, global.first())
        return result
    }
}
