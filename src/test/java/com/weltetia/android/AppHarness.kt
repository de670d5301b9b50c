package com.weltetia.android

import android.content.Intent
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.weltetia.android.ui.MainViewModel
import com.weltetia.android.ui.UiState
import com.weltetia.android.vpn.MihomoCore
import com.weltetia.android.vpn.VpnSnapshot
import com.weltetia.android.vpn.VpnState
import com.weltetia.stubs.XBoardStub
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

/** Runs MainActivity against the stand-ins in stubs/, as a user drives it through its screens. */
abstract class AppHarness {
    @get:Rule
    val rule = createEmptyComposeRule()
    lateinit var scenario: ActivityScenario<MainActivity>
    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startStubs() {
        XBoardStub.start()
        VpnState.set(VpnSnapshot())
        // Each test has a new Application, while lifecycle keeps the first one in a static factory.
        ReflectionHelpers.setStaticField(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance", null)
    }

    @After
    fun close() {
        if (::scenario.isInitialized) scenario.close()
    }

    fun launch() {
        scenario = ActivityScenario.launch(MainActivity::class.java)
    }

    val vm: MainViewModel get() {
        lateinit var model: MainViewModel
        scenario.onActivity { model = ViewModelProvider(it)[MainViewModel::class.java] }
        return model
    }
    val state: UiState get() = vm.state.value

    fun waitFor(timeout: Long = 15_000, condition: () -> Boolean) = rule.waitUntil(timeout) { rule.waitForIdle(); condition() }

    fun seen(text: String) = rule.onAllNodes(hasText(text, substring = true) or hasContentDescription(text)).fetchSemanticsNodes().isNotEmpty()

    fun waitText(text: String) = waitFor { seen(text) }

    /** Clicks once the text shows and no message covers the screen. */
    fun click(text: String) {
        waitText(text)
        if (state.message != null) rule.mainClock.advanceTimeBy(5_000)
        waitFor { state.message == null }
        node(text).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }

    fun node(text: String): SemanticsNodeInteraction = rule.onNode(hasText(text) or hasContentDescription(text))

    fun type(label: String, value: String) = rule.onNode(hasSetTextAction() and hasText(label)).performTextReplacement(value)

    /** Each proxy group's choice, as the core reports it. */
    suspend fun proxyChoices(): Map<String, String> =
        Json.parseToJsonElement(MihomoCore(app).invoke("getProxies", JsonPrimitive(""))["data"]!!.jsonPrimitive.content)
            .jsonObject["proxies"]!!.jsonObject.mapValues { it.value.jsonObject["now"]!!.jsonPrimitive.content }

    fun nextActivity(): Intent? = shadowOf(app).nextStartedActivity

    /** Opens the app on Login (the stand-in's remote config names its address) and signs in. */
    fun signIn(password: String = "demo-pass-1", closeNotices: Boolean = true) {
        launch()
        waitText("忘记密码？")
        type("邮箱", "demo@weltetia.example")
        type("密码", password)
        click("登录")
        waitFor { state.screen == com.weltetia.android.ui.AppScreen.Main && state.nodes.isNotEmpty() }
        if (closeNotices) repeat(state.notices.size) { click("关闭") }
    }
}
