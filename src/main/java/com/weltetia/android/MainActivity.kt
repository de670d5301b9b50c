/*
 * Hosts the app's Compose UI. MainActivity installs the themed content, and WelteTiaApp collects
 * MainViewModel's UiState and draws the setup, login or main screen chosen by state.screen, with a
 * progress bar and dialogs layered over it. The screens keep only in-progress edits in remember
 * state and pass every action to the view model, which answers by publishing new state. Many of
 * those remember blocks are keyed on state fields, so a value pushed by the view model replaces
 * what the user typed. Snackbar messages, notices and update prompts are cleared through
 * view-model calls once handled.
 */
package com.weltetia.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.net.VpnService
import android.os.Bundle
import android.text.format.DateFormat
import androidx.activity.ComponentActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.weltetia.android.MainActivityComposables.accountLogoutText
import com.weltetia.android.MainActivityComposables.backToPasswordLoginText
import com.weltetia.android.MainActivityComposables.brandHeader
import com.weltetia.android.MainActivityComposables.buyPlanText
import com.weltetia.android.MainActivityComposables.checkUpdateText
import com.weltetia.android.MainActivityComposables.closeNoticeIcon
import com.weltetia.android.MainActivityComposables.confirmPasswordLabel
import com.weltetia.android.MainActivityComposables.emailIcon
import com.weltetia.android.MainActivityComposables.emailLabel
import com.weltetia.android.MainActivityComposables.forgotPasswordText
import com.weltetia.android.MainActivityComposables.globalModeSelectedText
import com.weltetia.android.MainActivityComposables.globalModeUnselectedText
import com.weltetia.android.MainActivityComposables.laterText
import com.weltetia.android.MainActivityComposables.loginText
import com.weltetia.android.MainActivityComposables.newPasswordLabel
import com.weltetia.android.MainActivityComposables.noNodesItem
import com.weltetia.android.MainActivityComposables.passwordIcon
import com.weltetia.android.MainActivityComposables.passwordLabel
import com.weltetia.android.MainActivityComposables.reconnectText
import com.weltetia.android.MainActivityComposables.refreshNodesIcon
import com.weltetia.android.MainActivityComposables.resetCodeLabel
import com.weltetia.android.MainActivityComposables.resetPasswordText
import com.weltetia.android.MainActivityComposables.sidebarLogoutText
import com.weltetia.android.MainActivityComposables.smartModeSelectedText
import com.weltetia.android.MainActivityComposables.smartModeUnselectedText
import com.weltetia.android.MainActivityComposables.supportIcon
import com.weltetia.android.MainActivityComposables.supportText
import com.weltetia.android.MainActivityComposables.themedAppContent
import com.weltetia.android.MainActivityComposables.websiteText
import com.weltetia.android.data.RouteMode
import com.weltetia.android.ui.AppScreen
import com.weltetia.android.ui.MainTab
import com.weltetia.android.ui.MainViewModel
import com.weltetia.android.ui.UiState
import com.weltetia.android.vpn.ConnectionState

/**
 * Shared palette: Sky is the theme primary, the brand icon tint and the chosen node card; Ink is
 * body text; Muted is secondary text.
 */
val Sky = Color(0xFF0284C7)
val Ink = Color(0xFF0F172A)
val Muted = Color(0xFF64748B)

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // themedAppContent is one stored lambda, so the same reference is passed each time
        // onCreate runs.
        setContent(content = themedAppContent)
    }
}

/**
 * Light scheme only; components reading primary, onSurface and onSurfaceVariant get Sky, Ink and
 * Muted, and every other colour keeps the Material default.
 */
@Composable
fun WelteTiaTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = lightColorScheme(primary = Sky, onSurface = Ink, onSurfaceVariant = Muted, background = Color(0xFFF1F5F9)),
        content = content,
    )
}

/**
 * viewModel() returns the same MainViewModel across recompositions and configuration changes, and
 * collectAsState recomposes this tree each time the state flow emits.
 */
@Composable
fun WelteTiaApp() {
    val vm: MainViewModel = viewModel()
    val state by vm.state.collectAsState()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on the message, so a new text restarts the effect. showSnackbar suspends until the
    // snackbar leaves, and only then is the message cleared; if a different message arrives
    // meanwhile, the running effect is cancelled before its clearMessage and restarts with the new
    // text. A null message ends the effect at once.
    LaunchedEffect(state.message) {
        val message = state.message ?: return@LaunchedEffect
        snackbar.showSnackbar(message)
        vm.clearMessage()
    }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
        Box(Modifier.padding(padding).fillMaxSize()) {
            when (state.screen) {
                AppScreen.Setup -> SetupScreen(state, vm)
                AppScreen.Login -> LoginScreen(state, vm)
                AppScreen.Main -> MainScreen(state, vm)
            }
            // Placed after the screen inside the Box, so the bar draws over the top edge of
            // whichever screen is showing instead of pushing it down.
            if (state.loading) LinearProgressIndicator(Modifier.fillMaxWidth())
        }
    }
    Dialogs(state, vm)
}

/**
 * Layout for the setup and login screens: brand card on top, then the caller's content in a fixed
 * 440.dp column, all scrollable inside 24.dp padding.
 */
@Composable
private fun Centered(content: @Composable () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Card(content = brandHeader)
        Column(Modifier.width(440.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) { content() }
    }
}

@Composable
private fun SetupScreen(state: UiState, vm: MainViewModel) {
    // Keyed on state.baseUrl: when the view model publishes a new address the field is reset to
    // it, dropping any unsaved edit.
    var url by remember(state.baseUrl) { mutableStateOf(state.baseUrl) }
    Centered {
        Text("XBoard 面板地址", color = Muted)
        OutlinedTextField(url, { url = it }, Modifier.fillMaxWidth(), singleLine = true, keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri))
        Button({ vm.saveServer(url) }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text(if (state.loading) "正在测试连接…" else "保存面板地址") }
        // Both buttons are disabled while state.loading is true, so a save and a retry cannot be
        // started together from this screen.
        Button(vm::retryBootstrap, Modifier.fillMaxWidth(), enabled = !state.loading, content = reconnectText)
        if (state.loading) CircularProgressIndicator()
    }
}

@Composable
private fun LoginScreen(state: UiState, vm: MainViewModel) {
    // Whether the reset form replaces the password form; not keyed, so it survives state changes
    // until the user or the effect below flips it.
    var resetting by remember { mutableStateOf(false) }
    var email by remember(state.email) { mutableStateOf(state.email) }
    // Reset to state.password both when that value changes and when passwordResetCount changes, so
    // a finished reset also refills the password field.
    var password by remember(state.password, state.passwordResetCount) { mutableStateOf(state.password) }
    var remember by remember(state.rememberCredentials) { mutableStateOf(state.rememberCredentials) }
    // The three reset fields are emptied each time passwordResetCount changes, so a finished reset
    // leaves no code or new password behind.
    var code by remember(state.passwordResetCount) { mutableStateOf("") }
    var newPassword by remember(state.passwordResetCount) { mutableStateOf("") }
    var confirm by remember(state.passwordResetCount) { mutableStateOf("") }
    // Also runs on first composition, where it only sets false again; after that each change of
    // passwordResetCount returns the user to the password form.
    LaunchedEffect(state.passwordResetCount) { resetting = false }
    val wide = Modifier.fillMaxWidth()
    Centered {
        OutlinedTextField(email, { email = it }, wide, label = emailLabel, leadingIcon = emailIcon, singleLine = true)
        if (!resetting) {
            OutlinedTextField(password, { password = it }, wide, label = passwordLabel, leadingIcon = passwordIcon,
                singleLine = true, visualTransformation = PasswordVisualTransformation())
            // The whole row is the toggle target and the Checkbox gets a null handler, so one tap
            // anywhere on the row flips the value exactly once and accessibility services treat
            // the row as a single checkbox.
            Row(Modifier.toggleable(remember, role = Role.Checkbox) { remember = it }, verticalAlignment = Alignment.CenterVertically) {
                Checkbox(remember, null)
                Text("记住密码", color = Muted)
            }
            Button({ vm.login(email, password, remember) }, wide, enabled = !state.loading, content = loginText)
            TextButton({ resetting = true }, content = forgotPasswordText)
        } else {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(code, { code = it }, Modifier.weight(1f), label = resetCodeLabel, singleLine = true)
                Button({ vm.sendPasswordResetCode(email) }, enabled = !state.resetCodeSending) {
                    // Sending takes precedence, then a send count above zero switches to the
                    // resend text, otherwise the first-send text.
                    Text(if (state.resetCodeSending) "发送中…" else if (state.resetCodeSendCount > 0) "重新发送" else "发送验证码")
                }
            }
            OutlinedTextField(newPassword, { newPassword = it }, wide, label = newPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
            OutlinedTextField(confirm, { confirm = it }, wide, label = confirmPasswordLabel, singleLine = true, visualTransformation = PasswordVisualTransformation())
            // The email comes from the field shared with the login form, so the address used for
            // the reset is whatever that field holds when this button is pressed.
            Button({ vm.resetPassword(email, code, newPassword, confirm) }, wide, enabled = !state.loading, content = resetPasswordText)
            TextButton({ resetting = false }, content = backToPasswordLoginText)
        }
    }
}

/**
 * Signed-in layout: a 220.dp sidebar with brand, email and logout, and a content column whose tab
 * row and body both follow state.tab.
 */
@Composable
private fun MainScreen(state: UiState, vm: MainViewModel) {
    val context = LocalContext.current
    Row(Modifier.fillMaxSize().padding(24.dp), horizontalArrangement = Arrangement.spacedBy(24.dp)) {
        Column(Modifier.width(220.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Card(content = brandHeader)
            Text(state.email, color = Muted, fontSize = 14.sp)
            TextButton(vm::logout, content = sidebarLogoutText)
        }
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            // The selected index is the enum ordinal and the tabs are drawn from MainTab.entries
            // in order, so the highlighted tab matches state.tab.
            TabRow(state.tab.ordinal) {
                MainTab.entries.forEach { tab -> Tab(state.tab == tab, { vm.selectTab(tab) }, text = { Text(tab.title) }) }
            }
            when (state.tab) {
                MainTab.HOME -> HomeTab(state, vm)
                MainTab.NODES -> NodesTab(state, vm)
                MainTab.ACCOUNT -> Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Trailing slashes are dropped so the paths appended below get exactly one
                    // separator; a base ending in a slash still yields base plus /#/plan.
                    val base = state.baseUrl.trimEnd('/')
                    OutlinedButton({ vm.checkUpdate() }, content = checkUpdateText)
                    OutlinedButton({ openPage(context, base) }, content = websiteText)
                    OutlinedButton({ openPage(context, "$base/#/plan") }, content = buyPlanText)
                    // Material clears the text's semantics, so the button is named for TalkBack here.
                    ExtendedFloatingActionButton(supportText, supportIcon, { openPage(context, "$base/#/ticket") },
                        Modifier.semantics { contentDescription = "在线客服" })
                    OutlinedButton(vm::logout, content = accountLogoutText)
                }
            }
        }
    }
}

/**
 * Hands the address to whatever activity handles ACTION_VIEW for it, using the caller's
 * LocalContext.
 */
private fun openPage(context: Context, url: String) = context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

/**
 * Divides by 1024 cubed and formats to two decimals: 1610612736 gives 1.50 GB.
 */
private fun Long.gib() = "%.2f GB".format(this / 1073741824.0)

@Composable
private fun HomeTab(state: UiState, vm: MainViewModel) {
    val context = LocalContext.current
    // Receives the result of the system VPN consent screen; only RESULT_OK starts the connection,
    // so a refusal leaves the state unchanged.
    val consent = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) {
        if (it.resultCode == Activity.RESULT_OK) vm.startConnection(context)
    }
    val vpn = state.vpn
    Column(Modifier.verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        state.subscription?.let { sub ->
            Text(sub.plan?.name ?: "未订阅套餐", fontWeight = FontWeight.Bold, fontSize = 20.sp)
            // expired_at is in seconds and DateFormat takes milliseconds, hence the times 1000; a
            // null expiry shows the no-expiry text.
            Text("到期：" + (sub.expired_at?.let { DateFormat.format("yyyy-MM-dd", it * 1000).toString() } ?: "长期有效"), color = Muted)
            // Used traffic is upload plus download, shown against transfer_enable, each run
            // through gib as a byte count.
            Text("已用 ${(sub.u + sub.d).gib()} / 共 ${sub.transfer_enable.gib()}", color = Muted)
        }
        val status = when (vpn.state) {
            ConnectionState.DISCONNECTED -> "未连接"
            ConnectionState.CONNECTING -> "正在连接"
            ConnectionState.CONNECTED -> "已连接"
            ConnectionState.ERROR -> "连接失败"
        }
        // The node label falls back in order: the name reported by the connection, then the saved
        // selection, then the no-node text.
        Text("$status · ${vpn.nodeName.ifBlank { state.selectedNodeName.ifBlank { "未选择节点" } }}", fontSize = 18.sp, color = Ink)
        if (vpn.state == ConnectionState.CONNECTED) Text("↑ ${vpn.uploadPerSecond} B/s   ↓ ${vpn.downloadPerSecond} B/s", color = Muted)
        vpn.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // CONNECTING counts as active, so the button cancels a connection in progress instead of
        // starting another; ERROR counts as inactive and offers to connect again.
        val active = vpn.state == ConnectionState.CONNECTED || vpn.state == ConnectionState.CONNECTING
        // VpnService.prepare returns an intent while the user still has to grant VPN consent and
        // null once granted. With an intent, launch returns Unit, which is non-null, so the elvis
        // branch is skipped and the connection starts from the launcher callback; with null, the
        // connection starts at once.
        Button({
            if (active) vm.disconnect(context)
            else VpnService.prepare(context)?.let(consent::launch) ?: vm.startConnection(context)
        }, Modifier.fillMaxWidth(), enabled = !state.loading) { Text(if (active) "断开连接" else "连接 VPN", fontSize = 18.sp) }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // The active mode is drawn as a filled button and the other as outlined; tapping the
            // active one still calls setRouteMode with the same mode.
            if (state.routeMode == RouteMode.SMART) {
                Button({ vm.setRouteMode(RouteMode.SMART) }, content = smartModeSelectedText)
                OutlinedButton({ vm.setRouteMode(RouteMode.GLOBAL) }, content = globalModeUnselectedText)
            } else {
                OutlinedButton({ vm.setRouteMode(RouteMode.SMART) }, content = smartModeUnselectedText)
                Button({ vm.setRouteMode(RouteMode.GLOBAL) }, content = globalModeSelectedText)
            }
        }
    }
}

/**
 * Node list: a header with the count and a refresh button, then one card per node, the selected
 * one highlighted, and tapping any card selects it.
 */
@Composable
private fun NodesTab(state: UiState, vm: MainViewModel) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("共 ${state.nodes.size} 个节点", Modifier.weight(1f), color = Muted)
        IconButton(vm::refresh, content = refreshNodesIcon)
    }
    LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // An empty list gets one placeholder item and items() then adds nothing, so the
        // placeholder and node cards never show together.
        if (state.nodes.isEmpty()) item(content = noNodesItem)
        // Node ids are the list keys and must be unique, since LazyColumn rejects duplicate keys;
        // keying by id keeps each card's identity when the list is refreshed or reordered.
        items(state.nodes, key = { it.id }) { node ->
            val chosen = node.id == state.selectedNodeId
            Card({ vm.selectNode(node) }, Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = if (chosen) Sky else MaterialTheme.colorScheme.surfaceVariant)) {
                Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                    val color = if (chosen) Color.White else Ink
                    Text((if (chosen) "✓ " else "") + node.name, Modifier.weight(1f), color = color, fontWeight = FontWeight.SemiBold)
                    // A missing rate prints as ×1.0; tags are joined with single spaces.
                    Text("${node.type} · ×${node.rate ?: 1.0} ${node.tags.joinToString(" ")}", color = color)
                    Text(if (node.online) "在线" else "维护中", color = color)
                }
            }
        }
    }
}

/**
 * Dialogs drawn over every screen: the current notice, the update offer and the install-permission
 * prompt, each driven by state and closed through view-model calls.
 */
@Composable
private fun Dialogs(state: UiState, vm: MainViewModel) {
    val context = LocalContext.current
    // A null noticeIndex or one outside the notices list shows nothing. Both dismissing and the
    // close icon call nextNotice, leaving the view model to decide what follows.
    state.noticeIndex?.let(state.notices::getOrNull)?.let { notice ->
        AlertDialog(vm::nextNotice, title = { Text(notice.title) }, text = { Text(notice.content) },
            confirmButton = { IconButton(vm::nextNotice, content = closeNoticeIcon) })
    }
    val update = state.update
    // Hidden while the install-permission prompt is up so the two dialogs do not stack; update
    // keeps its value meanwhile, and the prompt text below reads its version name.
    if (update != null && !state.showInstallPermissionPrompt) {
        // A non-null progress means a download is running: the button shows the percent and is
        // disabled so installation cannot start twice. When update.force is true no later button
        // is offered.
        val progress = state.updateDownloadProgress
        AlertDialog(
            vm::dismissUpdate,
            title = { Text("发现新版本 ${update.version_name}") },
            text = { Text(update.notes) },
            confirmButton = {
                Button({ vm.installUpdate(context) }, enabled = progress == null) { Text(progress?.let { "下载中 $it%" } ?: "立即更新") }
            },
            dismissButton = { if (!update.force) TextButton(vm::dismissUpdate, content = laterText) },
        )
    }
    if (state.showInstallPermissionPrompt) {
        // Created inside the if, so the flag is dropped whenever the prompt closes and starts
        // false the next time it opens.
        var opened by remember { mutableStateOf(false) }
        AlertDialog(
            vm::clearInstallPermissionRequest,
            text = { Text("安装 ${update?.version_name.orEmpty()} 需要允许本应用安装未知来源应用") },
            confirmButton = {
                Button({
                    // Presses alternate: the first opens the installer settings, the next calls
                    // retryInstall, a third opens settings again, and the label follows the flag.
                    if (opened) vm.retryInstall(context) else context.startActivity(vm.installerSettingsIntent(context))
                    opened = !opened
                }) { Text(if (opened) "已允许，继续安装" else "前往设置") }
            },
        )
    }
}
