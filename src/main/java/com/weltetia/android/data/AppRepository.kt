/*
 * Turns persisted session state into calls to the XBoard server and into a Mihomo config file on
 * disk. bootstrapBaseUrl or login stores the server URL, and login also stores the auth token.
 * dashboard, notices and the password-reset calls then read that URL and token back from
 * SessionStore instead of taking them as arguments. prepareMihomoProfile writes config.yaml under
 * filesDir, and logout deletes it along with profile-cache.yaml.
 */
package com.weltetia.android.data

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import java.io.File

class AppRepository(
    private val context: Context,
    private val store: SessionStore,
    private val api: XBoardApi,
    private val remote: RemoteConfigRepository,
) {
    private val credentials = CredentialStore(context)

    /**
     * Picks the first remote candidate that answers ping. If none answers, a saved URL that is
     * blank or fails its ping gives way to the first candidate, even an unreachable one. A
     * reachable saved URL is kept. Example: saved "a" answers, candidates b and c both fail, so
     * the result is "a".
     */
    suspend fun bootstrapBaseUrl(): String {
        val saved = store.baseUrl()
        val candidates = remote.resolveXBoardBaseUrls()
        val working = candidates.firstOrNull { api.ping(it) }
        val resolved = when {
            working != null -> working
            saved.isBlank() || !api.ping(saved) -> candidates.firstOrNull() ?: saved
            else -> saved
        }
        // A blank result is never stored, and an unchanged URL is not rewritten.
        if (resolved.isNotBlank() && resolved != saved) store.saveBaseUrl(resolved)
        return resolved
    }

    suspend fun baseUrl(): String = store.baseUrl()
    suspend fun authData(): String = store.authData()
    suspend fun email(): String = store.email()
    fun rememberedCredentials(): RememberedCredentials? = credentials.load()
    fun saveRememberedCredentials(email: String, password: String) = credentials.save(email, password)
    fun clearRememberedCredentials() = credentials.clear()
    suspend fun selectedNodeId(): Long? = store.selectedNodeId()
    suspend fun selectedNodeName(): String = store.selectedNodeName()
    suspend fun routeMode(): RouteMode = store.routeMode()

    suspend fun saveBaseUrl(url: String): Preferences = store.saveBaseUrl(url)
    suspend fun testServer(url: String): Boolean = api.ping(url)

    suspend fun login(url: String, email: String, password: String) {
        // A missing auth_data throws before anything is saved, so a failed login leaves the
        // earlier URL and session as they were.
        val auth = api.login(url, email, password).auth_data ?: error("XBoard 没有返回 auth_data")
        store.saveBaseUrl(url)
        store.saveLogin(auth, email)
    }

    suspend fun sendPasswordResetCode(email: String) {
        val base = store.baseUrl()
        api.sendPasswordResetCode(base, email)
    }

    suspend fun resetPassword(email: String, code: String, password: String) {
        val base = store.baseUrl()
        api.resetPassword(base, email, code, password)
        // The remembered password is stale after a reset, so it is dropped.
        clearRememberedCredentials()
    }

    suspend fun dashboard(): Pair<SubscriptionData, List<NodeSummary>> {
        val base = store.baseUrl()
        val auth = store.authData()
        require(base.isNotBlank()) { "没有可用的 XBoard 地址" }
        require(auth.isNotBlank()) { "请先登录" }
        // The subscription is fetched before the node list, and either failure propagates.
        return api.subscription(base, auth) to api.nodes(base, auth)
    }

    suspend fun notices(): List<NoticeData> {
        val base = store.baseUrl()
        val auth = store.authData()
        // Unlike dashboard, a missing URL or login yields an empty list here rather than an error.
        if (base.isBlank() || auth.isBlank()) return emptyList()
        return api.notices(base, auth)
    }

    /**
     * 拉取订阅的 Mihomo/Clash yaml，写成 config.yaml 供 libmihomo 使用。
     *
     * 切 rule/global 用 yaml 行级正则替换 mode 行；
     * 没有 mode 行就在开头补一行 mode。
     */
    suspend fun prepareMihomoProfile(sub: SubscriptionData, mode: RouteMode): File {
        val base = store.baseUrl()
        val yaml = api.fetchMihomoProfile(base, sub)
        // This is a plain substring test, so either key anywhere in the text passes.
        require(yaml.contains("proxies:") || yaml.contains("proxy-providers:")) {
            "订阅不是 Mihomo/Clash 配置"
        }
        val target = if (mode == RouteMode.GLOBAL) "global" else "rule"
        // Multiline anchors match only the top-level "mode:" line; nested options keep their own. The
        // value stops at white space, "#" or a line end, so a trailing comment survives.
        val modeRegex = Regex("""(?m)^mode[ \t]*:[ \t]*[^#\s]+""")
        val patched = if (modeRegex.containsMatchIn(yaml)) {
            // Every top-level mode line is rewritten; "mode: rule # x" becomes "mode: global # x".
            yaml.replace(modeRegex, "mode: $target")
        } else {
            "mode: $target\n$yaml"
        }
        val profile = File(context.filesDir, "config.yaml")
        // Each call overwrites the previous config.yaml.
        profile.writeText(patched)
        return profile
    }
    suspend fun saveNode(node: NodeSummary): Preferences = store.saveNode(node.id, node.name)
    suspend fun saveRouteMode(mode: RouteMode): Preferences = store.saveRouteMode(mode)
    suspend fun logout() {
        store.clearLogin()
        // 清残留：profile-cache 和 config.yaml 都不该留下
        File(context.filesDir, "profile-cache.yaml").delete()
        File(context.filesDir, "config.yaml").delete()
    }
}
