/*
 * fetch does one blocking GET and parses the address list; resolveXBoardBaseUrls runs it on the IO
 * dispatcher for each configured URL in turn and stops at the first success.
 */
package com.weltetia.android.data

import com.weltetia.android.BuildConfig
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request

/** Reads the XBoard panel addresses from the remote config, trying the fallback host when the first can't be had. */
class RemoteConfigRepository(
    private val client: OkHttpClient = OkHttpClient.Builder().connectTimeout(8, TimeUnit.SECONDS).readTimeout(15, TimeUnit.SECONDS).build(),
) {
    /**
     * Any exception from fetch moves on to the next URL, and if both fail the result is empty. A
     * successful fetch that yields an empty list still stops the search.
     */
    suspend fun resolveXBoardBaseUrls(): List<String> = withContext(Dispatchers.IO) {
        listOf(BuildConfig.REMOTE_CONFIG_URL, BuildConfig.REMOTE_CONFIG_FALLBACK_URL).firstNotNullOfOrNull { url ->
            runCatching { fetch(url) }.getOrNull()
        }.orEmpty()
    }

    private fun fetch(url: String): List<String> =
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            check(response.isSuccessful) { "HTTP ${response.code}" }
            val urls = Json.parseToJsonElement(response.body!!.string()).jsonObject["xboard_base_urls"] as JsonArray
            // Entries are trimmed, trailing slashes dropped, and null or blank ones skipped.
            urls.mapNotNull { it.jsonPrimitive.contentOrNull?.trim()?.trimEnd('/')?.takeIf(String::isNotBlank) }
        }
}
