package com.weltetia.android

import android.app.Activity
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performTextReplacement
import com.weltetia.android.data.RouteMode
import com.weltetia.android.ui.AppScreen
import com.weltetia.android.vpn.ConnectionState
import com.weltetia.android.vpn.WelteTiaVpnService
import com.weltetia.stubs.ShadowVpnBuilder
import com.weltetia.stubs.XBoardStub
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AppTest : AppHarness() {
    @Test
    fun startChoosesSetupWithoutRemoteConfigAndRetryFindsThePanel() {
        XBoardStub.remoteConfigUp = false
        launch()
        waitText("XBoard 面板地址")
        XBoardStub.remoteConfigUp = true
        click("重新连接")
        waitText("忘记密码？")
        assertEquals(XBoardStub.BASE, state.baseUrl)
    }

    @Test
    fun setupSavesACheckedPanelAddress() {
        XBoardStub.remoteConfigUp = false
        launch()
        waitText("XBoard 面板地址")
        rule.onNode(hasSetTextAction()).performTextReplacement("ftp://localhost")
        click("保存面板地址")
        waitText("请输入完整面板地址")
        rule.onNode(hasSetTextAction()).performTextReplacement("https://localhost/")
        click("保存面板地址")
        waitText("忘记密码？")
        assertEquals("https://localhost", state.baseUrl)
    }

    @Test
    fun loginShowsErrorsThenPlanAndNodes() {
        launch()
        waitText("忘记密码？")
        click("登录")
        waitText("请输入邮箱和密码")
        type("邮箱", "demo@weltetia.example")
        type("密码", "wrong-password")
        click("登录")
        waitText("邮箱或密码错误")
        type("密码", "demo-pass-1")
        click("登录")
        waitFor { state.screen == AppScreen.Main && state.subscription != null }
        assertEquals("欢迎使用 WelteTia", state.notices.first().title)
        repeat(2) { click("关闭") }
        waitText("TV 标准套餐")
        click("节点")
        waitText("日本 02")
    }

    @Test
    fun restartRestoresTheSessionAndTheRememberedSignIn() {
        launch()
        waitText("忘记密码？")
        assertFalse(state.rememberCredentials)
        type("邮箱", "demo@weltetia.example")
        type("密码", "demo-pass-1")
        click("记住密码")
        click("登录")
        waitFor { state.screen == AppScreen.Main }
        scenario.close()
        launch()
        waitFor { state.screen == AppScreen.Main && state.nodes.isNotEmpty() }
        assertEquals("demo-pass-1", state.password)
        assertTrue(state.rememberCredentials)
    }

    @Test
    fun forgottenPasswordIsResetWithTheMailedCode() {
        launch()
        click("忘记密码？")
        type("邮箱", "demo@weltetia.example")
        click("发送验证码")
        waitText("重新发送")
        val code = XBoardStub.lastCode("demo@weltetia.example")!!
        type("6 位邮箱验证码", code)
        type("新密码（至少 8 位）", "new-pass-22")
        type("确认新密码", "new-pass-22")
        click("确认重置密码")
        waitText("密码修改成功，请使用新密码登录")
        waitText("记住密码")
        type("密码", "new-pass-22")
        click("登录")
        waitFor { state.screen == AppScreen.Main }
    }

    @Test
    fun noticesShowOneByOne() {
        signIn(closeNotices = false)
        waitText("欢迎使用 WelteTia")
        click("关闭")
        waitText("春节期间客服时间调整")
        click("关闭")
        waitFor { state.noticeIndex == null }
    }

    @Test
    fun refreshAndChooseNode() {
        signIn()
        click("节点")
        XBoardStub.nodes += XBoardStub.Node(4, "ss", "新加坡 04", 1.5, listOf("SG"), true, "sg.node.example", 443)
        click("刷新节点")
        waitText("新加坡 04")
        click("新加坡 04")
        waitText("✓ 新加坡 04")
        click("美国 03")
        waitText("该节点正在维护")
        assertEquals(4L, state.selectedNodeId)
    }

    @Test
    fun routeModeSwitches() {
        signIn()
        click("全局模式")
        waitFor { state.routeMode == RouteMode.GLOBAL }
        click("智能模式")
        waitFor { state.routeMode == RouteMode.SMART }
    }

    private fun connect(): org.robolectric.android.controller.ServiceController<WelteTiaVpnService> {
        click("连接 VPN")
        val consent = nextActivity()!!
        scenario.onActivity { shadowOf(it).receiveResult(consent, Activity.RESULT_OK, null) }
        waitFor { shadowOf(app).peekNextStartedService() != null }
        return Robolectric.buildService(WelteTiaVpnService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
    }

    @Test
    fun connectSmartThenGlobalAndDisconnect() {
        signIn()
        var service = connect()
        waitText("已连接 · 香港 01")
        assertEquals("香港 01", runBlocking { proxyChoices() }["节点选择"])
        ShadowVpnBuilder.tun!!.appendBytes(ByteArray(3000))
        waitFor(5_000) { state.vpn.uploadPerSecond > 0 }
        click("断开连接")
        service.get().onStartCommand(shadowOf(app).nextStartedService, 0, 2)
        waitText("未连接")
        click("全局模式")
        waitFor { state.routeMode == RouteMode.GLOBAL }
        service = connect()
        waitFor { state.vpn.state == ConnectionState.CONNECTED }
        assertEquals("香港 01", runBlocking { proxyChoices() }["GLOBAL"])
        service.destroy()
    }

    @Test
    fun connectFailsWhenTheProfileLacksTheNode() {
        signIn()
        XBoardStub.nodes.removeAll { it.name == "香港 01" }
        connect()
        waitText("所选节点未出现在 Mihomo 配置中")
        assertEquals(ConnectionState.ERROR, state.vpn.state)
    }

    @Test
    fun logoutReturnsToLogin() {
        signIn()
        click("退出登录")
        waitText("忘记密码？")
        assertEquals(AppScreen.Login, state.screen)
    }

    @Test
    fun updateDialogAtStartAndOnRequest() {
        XBoardStub.update = JsonObject(XBoardStub.update + mapOf("version_code" to JsonPrimitive(3), "version_name" to JsonPrimitive("0.1.2-tv")))
        launch()
        waitText("发现新版本 0.1.2-tv")
        click("稍后")
        waitFor { state.update == null }
        XBoardStub.update = JsonObject(XBoardStub.update + ("force" to JsonPrimitive(true)))
        vm.checkUpdate()
        waitText("发现新版本 0.1.2-tv")
        assertFalse(seen("稍后"))
        vm.dismissUpdate()
        assertTrue(state.update!!.force)
    }

    @Test
    fun installAsksForPermissionThenStartsInstaller() {
        XBoardStub.update = JsonObject(XBoardStub.update + ("version_code" to JsonPrimitive(3)))
        launch()
        click("立即更新")
        click("前往设置")
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, nextActivity()!!.action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click("已允许，继续安装")
        val install = nextActivity()!!
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content", install.data!!.scheme)
        assertEquals(65536L, java.io.File(state.downloadedApk!!).length())
    }

    @Test
    fun checkUpdateSaysUpToDateAndLinksOpenThePanel() {
        signIn()
        click("账户")
        click("检查更新  ·  v0.1.1-tv")
        waitText("已经是最新版本")
        for ((button, page) in listOf("官方网站" to "https://localhost", "购买套餐" to "https://localhost/#/plan", "在线客服" to "https://localhost/#/ticket")) {
            click(button)
            assertEquals(page, nextActivity()!!.dataString)
        }
    }
}
