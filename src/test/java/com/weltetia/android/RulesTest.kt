package com.weltetia.android

import com.sun.net.httpserver.HttpServer
import com.weltetia.android.data.AppRepository
import com.weltetia.android.data.NodeSummary
import com.weltetia.android.data.RemoteConfigRepository
import com.weltetia.android.data.RouteMode
import com.weltetia.android.data.SessionStore
import com.weltetia.android.data.SubscriptionData
import com.weltetia.android.data.XBoardApi
import com.weltetia.android.update.UpdateManager
import com.weltetia.android.vpn.ConnectionState
import com.weltetia.android.vpn.MihomoCore
import com.weltetia.android.vpn.VpnSnapshot
import com.weltetia.android.vpn.VpnState
import com.weltetia.stubs.XBoardStub
import java.io.File
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RulesTest : AppHarness() {
    @Test
    fun loginMessagesMapPanelErrors() {
        launch()
        mapOf(
            "Incorrect email or password" to "邮箱或密码错误",
            "You have too many password errors" to "密码错误次数过多，请稍后再试",
            "Unexpected JSON token at offset 0" to "登录服务响应异常，请稍后重试",
            "" to "登录失败，请稍后重试",
            "x".repeat(121) to "登录失败，请稍后重试",
            "账号已被封禁" to "账号已被封禁",
        ).forEach { (raw, shown) -> assertEquals(shown, vm.loginMessage(Exception(raw))) }
    }

    @Test
    fun resetFormAndConnectedStateRefusals() {
        launch()
        waitText("忘记密码？")
        val mail = "demo@weltetia.example"
        listOf(
            listOf("demo", "123456", "12345678", "12345678") to "请输入邮箱和 6 位验证码",
            listOf(mail, "12345", "12345678", "12345678") to "请输入邮箱和 6 位验证码",
            listOf(mail, "123456", "1234567", "1234567") to "新密码至少 8 位",
            listOf(mail, "123456", "12345678", "12345679") to "两次新密码不一致",
        ).forEach { (form, shown) ->
            vm.resetPassword(form[0], form[1], form[2], form[3])
            assertEquals(shown, state.message)
        }
        VpnState.set(VpnSnapshot(ConnectionState.CONNECTED, "香港 01"))
        rule.waitForIdle()
        vm.selectNode(NodeSummary(2, "ss", "日本 02", 1.0, emptyList(), true))
        assertEquals("请先断开当前连接，再更换节点", state.message)
        vm.setRouteMode(RouteMode.GLOBAL)
        assertEquals("请先断开连接，再切换模式", state.message)
        vm.logout()
        assertEquals("请先断开 VPN 再退出账号", state.message)
    }

    @Test
    fun bootstrapPrefersRemoteThenSavedThenNothing() = runBlocking {
        val store = SessionStore(app)
        val repo = AppRepository(app, store, XBoardApi(), RemoteConfigRepository())
        XBoardStub.remoteConfigUp = false
        assertEquals("", repo.bootstrapBaseUrl())
        store.saveBaseUrl(XBoardStub.BASE)
        assertEquals(XBoardStub.BASE, repo.bootstrapBaseUrl())
        XBoardStub.remoteConfigUp = true
        store.saveBaseUrl("https://old-panel.example")
        assertEquals(XBoardStub.BASE, repo.bootstrapBaseUrl())
        assertEquals(XBoardStub.BASE, store.baseUrl())
    }

    @Test
    fun xboardApiParsesRepliesSendsOneBearerAndPatchesTheMode() = runBlocking {
        val auth = mutableListOf<String>()
        val replies = mapOf(
            "/api/v1/user/server/fetch" to (200 to """{"data":[{"id":1,"tags":"HK"},{"id":2,"type":"ss","name":"B","rate":2,"is_online":false},{"name":"no id"}]}"""),
            "/api/v1/user/notice/fetch" to (200 to """{"data":[{"id":1,"title":"","content":"c"},{"id":2,"title":" ","content":""},{"id":3,"title":"t","content":"x","created_at":5}]}"""),
            "/api/v1/user/getSubscribe" to (500 to "<html>"),
            "/api/v1/passport/auth/login" to (422 to """{"message":"Incorrect email or password"}"""),
            "/s/a" to (200 to "mixed-port: 7890\nmode: rule # kept\nproxies: []\n"),
            "/s/b" to (200 to "proxies:\n  - plugin-opts:\n      mode: websocket\n"),
        )
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { ex ->
            auth += ex.requestHeaders.getFirst("Authorization").orEmpty()
            val (code, body) = replies.getValue(ex.requestURI.path)
            val bytes = body.toByteArray()
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        try {
            val base = "http://localhost:${server.address.port}"
            val api = XBoardApi()
            assertEquals(
                listOf(NodeSummary(1, "unknown", "Node 1", null, listOf("HK"), true), NodeSummary(2, "ss", "B", 2.0, emptyList(), false)),
                api.nodes(base, "Bearer abc"),
            )
            assertEquals(listOf("WelteTia 公告" to "c", "t" to "x"), api.notices(base, "abc").map { it.title to it.content })
            assertEquals(listOf("Bearer abc", "Bearer abc"), auth)
            assertEquals("HTTP 500", runCatching { api.subscription(base, "abc") }.exceptionOrNull()?.message)
            assertEquals("Incorrect email or password", runCatching { api.login(base, "a@b.c", "x") }.exceptionOrNull()?.message)
            val store = SessionStore(app).apply { saveBaseUrl(base) }
            val repo = AppRepository(app, store, api, RemoteConfigRepository())
            assertEquals("mixed-port: 7890\nmode: global # kept\nproxies: []\n",
                repo.prepareMihomoProfile(SubscriptionData(subscribe_url = "$base/s/a"), RouteMode.GLOBAL).readText())
            assertEquals("mode: rule\nproxies:\n  - plugin-opts:\n      mode: websocket\n", repo.prepareMihomoProfile(SubscriptionData(token = "b"), RouteMode.SMART).readText())
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun mihomoSwitchesOnlyGlobalInGlobalModeAndFailsForAMissingNode() = runBlocking {
        val profile = File(app.filesDir, "profile.yaml")
        profile.writeText("proxies:\n  - {name: A, type: ss}\n  - {name: B, type: ss}\nproxy-groups:\n  - {name: Auto-Proxy, type: select, proxies: [A, B]}\n  - {name: 节点选择, type: select, proxies: [A, B]}\n")
        val core = MihomoCore(app)
        core.setup(profile.path)
        core.selectNode("B", true)
        assertEquals(mapOf("Auto-Proxy" to "A", "节点选择" to "A", "GLOBAL" to "B"), proxyChoices())
        core.selectNode("B", false)
        assertEquals(mapOf("Auto-Proxy" to "B", "节点选择" to "B", "GLOBAL" to "B"), proxyChoices())
        assertTrue(runCatching { core.selectNode("C", false) }.exceptionOrNull()!!.message!!.startsWith("所选节点未出现在 Mihomo 配置中"))
    }

    @Test
    fun updateCheckOffersOnlyANewerReadableManifest() = runBlocking {
        assertNull(UpdateManager().check())
        XBoardStub.update = JsonObject(XBoardStub.update + ("version_code" to JsonPrimitive(3)))
        assertEquals(3, UpdateManager().check()!!.version_code)
        XBoardStub.update = JsonObject(mapOf("version_code" to JsonPrimitive(9)))
        assertNull(UpdateManager().check())
    }
}
