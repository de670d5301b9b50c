/*
 * Holds all screen state in one StateFlow of UiState and turns each user action into a coroutine
 * on viewModelScope that calls the repository, the update manager or the VPN service, then copies
 * the result back into that state. On construction it starts collecting VPN status, reads the
 * stored server, token and credentials to choose the first screen, and runs a silent update check.
 * Every change goes through _state.update with copy, so coroutines running at the same time each
 * modify the latest value rather than a stale snapshot. Route mode changes and logout first check
 * the current VPN connection state.
 */
package com.weltetia.android.ui

import android.app.Application
import android.content.Context
import android.content.Intent
import androidx.core.content.ContextCompat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.weltetia.android.data.AppRepository
import com.weltetia.android.data.NodeSummary
import com.weltetia.android.data.RouteMode
import com.weltetia.android.data.RemoteConfigRepository
import com.weltetia.android.data.SessionStore
import com.weltetia.android.data.XBoardApi
import com.weltetia.android.update.InstallResult
import com.weltetia.android.update.UpdateManager
import com.weltetia.android.vpn.ConnectionState
import com.weltetia.android.vpn.WelteTiaVpnService
import com.weltetia.android.vpn.VpnState
import java.io.File
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class MainViewModel(app: Application) : AndroidViewModel(app) {
    /**
     * repo and _state are internal so the helper classes that receive this@MainViewModel can reach
     * them.
     */
    internal val repo = AppRepository(app, SessionStore(app), XBoardApi(), RemoteConfigRepository())
    private val updater = UpdateManager()
    internal val _state = MutableStateFlow(UiState())
    val state: StateFlow<UiState> = _state.asStateFlow()

    init {
        // The VPN collector is launched first, but it, bootstrap and checkUpdate each run in their
        // own coroutine, with no ordering between them after launch.
        viewModelScope.launch {
            VpnState.flow.collect(VpnStateCollector(this@MainViewModel))
        }
        bootstrap()
        checkUpdate(silent = true)
    }

    /**
     * Screen choice follows a fixed order. A blank server gives Setup even when a token is stored.
     * A server with a blank token gives Login. Only when both are present does it give Main and
     * then call refresh.
     */
    private fun bootstrap() = viewModelScope.launch {
        _state.update { it.copy(loading = true) }
        val server = repo.bootstrapBaseUrl()
        val token = repo.authData()
        val storedEmail = repo.email()
        val remembered = repo.rememberedCredentials()
        // A remembered email wins unless it is blank, in which case the stored email is used.
        val email = remembered?.email?.takeIf { it.isNotBlank() } ?: storedEmail
        val savedNodeId = repo.selectedNodeId()
        val savedNodeName = repo.selectedNodeName()
        val route = repo.routeMode()
        _state.update {
            it.copy(
                screen = when {
                    server.isBlank() -> AppScreen.Setup
                    token.isBlank() -> AppScreen.Login
                    else -> AppScreen.Main
                },
                baseUrl = server,
                email = email,
                password = remembered?.password.orEmpty(),
                rememberCredentials = remembered != null,
                loading = false,
                selectedNodeId = savedNodeId,
                selectedNodeName = savedNodeName,
                routeMode = route
            )
        }
        if (server.isNotBlank() && token.isNotBlank()) refresh()
    }

    /**
     * Launches a second bootstrap without cancelling any earlier one that is still running.
     */
    fun retryBootstrap() {
        bootstrap()
    }

    fun saveServer(url: String) = viewModelScope.launch {
        MainViewModelSaveServer(this@MainViewModel, url).invokeSuspend()
    }

    fun login(email: String, password: String, rememberCredentials: Boolean) = viewModelScope.launch {
        MainViewModelLogin(this@MainViewModel, email, password, rememberCredentials).invokeSuspend()
    }

    fun sendPasswordResetCode(email: String) = viewModelScope.launch {
        _state.update { it.copy(resetCodeSending = true) }
        runCatching { repo.sendPasswordResetCode(email) }
            .onSuccess {
                // The send count goes up only on success, so failed attempts leave it unchanged.
                _state.update { it.copy(resetCodeSending = false, resetCodeSendCount = it.resetCodeSendCount + 1, message = "验证码已发送") }
            }
            .onFailure { error ->
                _state.update { it.copy(resetCodeSending = false, message = error.message ?: "验证码发送失败") }
            }
    }

    fun resetPassword(email: String, code: String, password: String, confirm: String) = viewModelScope.launch {
        MainViewModelResetPassword(this@MainViewModel, email, code, password, confirm).invokeSuspend()
    }

    fun refresh() = viewModelScope.launch {
        _state.update { it.copy(loading = true) }
        runCatching { repo.dashboard() }
            .onSuccess { (subscription, nodes) ->
                val current = _state.value.selectedNodeId
                // Keeps the current node only if it is still online, else takes the first online
                // node, else the first node even if offline. For example, current id 3 is offline
                // and nodes are [1 offline, 2 online], so node 2 is chosen. The result is null
                // only when the list is empty.
                val selected = nodes.firstOrNull { it.id == current && it.online }
                    ?: nodes.firstOrNull { it.online }
                    ?: nodes.firstOrNull()
                // The choice is persisted only when nothing was selected before. Replacing an
                // earlier node that went offline changes the state but not the repository.
                if (selected != null && current == null) repo.saveNode(selected)
                _state.update {
                    it.copy(
                        loading = false,
                        subscription = subscription,
                        nodes = nodes,
                        selectedNodeId = selected?.id,
                        selectedNodeName = selected?.name.orEmpty()
                    )
                }
            }
            .onFailure { error -> _state.update { it.copy(loading = false, message = error.message ?: "同步失败") } }
    }

    /**
     * Synchronous, with no persistence, unlike node and route selection.
     */
    fun selectTab(tab: MainTab) = _state.update { it.copy(tab = tab) }

    fun selectNode(node: NodeSummary) = viewModelScope.launch {
        MainViewModelSelectNode(this@MainViewModel, node).invokeSuspend()
    }

    fun setRouteMode(mode: RouteMode) = viewModelScope.launch {
        // Only CONNECTED blocks the change; any other connection state lets the new mode be saved.
        if (_state.value.vpn.state == ConnectionState.CONNECTED) {
            _state.update { it.copy(message = "请先断开连接，再切换模式") }
            return@launch
        }
        repo.saveRouteMode(mode)
        _state.update { it.copy(routeMode = mode) }
    }

    fun startConnection(context: Context) = viewModelScope.launch {
        val subscription = _state.value.subscription
        if (subscription == null) {
            _state.update { it.copy(message = "套餐信息尚未加载") }
            return@launch
        }
        // A null selectedNodeId matches no node, so the user is asked to choose one.
        val node = _state.value.nodes.firstOrNull { it.id == _state.value.selectedNodeId }
        if (node == null) {
            _state.update { it.copy(message = "请先选择节点") }
            return@launch
        }
        _state.update { it.copy(loading = true) }
        // The profile is built with the route mode that is in the state at this moment.
        runCatching { repo.prepareMihomoProfile(subscription, _state.value.routeMode) }
            .onSuccess { file ->
                val intent = Intent(context, WelteTiaVpnService::class.java).apply {
                    // The service reads the profile path, node name and global flag from this
                    // intent.
                    action = "com.weltetia.android.CONNECT"
                    putExtra("profile", file.absolutePath)
                    putExtra("node", node.name)
                    putExtra("global", _state.value.routeMode == RouteMode.GLOBAL)
                }
                // loading is cleared once the intent is sent, not when the tunnel is up.
                // Connection progress reaches the state through the VpnState collector.
                ContextCompat.startForegroundService(context, intent)
                _state.update { it.copy(loading = false) }
            }
            .onFailure { error ->
                _state.update { it.copy(loading = false, message = error.message ?: "无法准备订阅") }
            }
    }

    /**
     * Runs synchronously with no state change here. The resulting status arrives through the
     * VpnState flow.
     */
    fun disconnect(context: Context) {
        context.startService(
            Intent(context, WelteTiaVpnService::class.java).apply {
                action = "com.weltetia.android.DISCONNECT"
            }
        )
    }

    fun logout() = viewModelScope.launch {
        if (_state.value.vpn.state == ConnectionState.CONNECTED) {
            _state.update { it.copy(message = "请先断开 VPN 再退出账号") }
            return@launch
        }
        repo.logout()
        // Only the screen, subscription and nodes are reset. Selected node, route mode, email and
        // password stay in the state.
        _state.update { it.copy(screen = AppScreen.Login, subscription = null, nodes = emptyList()) }
    }

    fun checkUpdate(silent: Boolean = false) = viewModelScope.launch {
        // A null result means there is no update. With silent set, no message is shown either way.
        val update = updater.check()
        _state.update { it.copy(update = update) }
        if (!silent && update == null) {
            _state.update { it.copy(message = "已经是最新版本") }
        }
    }

    fun installUpdate(context: Context) = viewModelScope.launch {
        val update = _state.value.update ?: return@launch
        // 0 marks the download as started, and null (set on both outcomes) marks it as finished.
        // Each progress callback writes the latest value into the state.
        _state.update { it.copy(updateDownloadProgress = 0) }
        runCatching {
            updater.download(context, update) { progress ->
                _state.update { it.copy(updateDownloadProgress = progress) }
            }
        }.onSuccess { apk ->
            _state.update { it.copy(updateDownloadProgress = null, downloadedApk = apk.absolutePath) }
            when (val result = updater.install(context, apk)) {
                InstallResult.Started -> Unit
                // Shows the permission prompt. The caller can then open installerSettingsIntent
                // and call retryInstall.
                InstallResult.NeedUnknownSourcesPermission -> _state.update { it.copy(showInstallPermissionPrompt = true) }
                is InstallResult.Failed -> _state.update { it.copy(message = result.message) }
            }
        }.onFailure { error ->
            _state.update { it.copy(updateDownloadProgress = null, message = error.message ?: "更新下载失败") }
        }
    }

    fun retryInstall(context: Context) {
        val path = _state.value.downloadedApk ?: return
        val apk = File(path)
        // The prompt is hidden before retrying. If permission is still missing, a message is shown
        // instead of the prompt, so the two do not loop.
        _state.update { it.copy(showInstallPermissionPrompt = false) }
        when (val result = updater.install(context, apk)) {
            InstallResult.Started -> Unit
            InstallResult.NeedUnknownSourcesPermission -> _state.update { it.copy(message = "请允许 WelteTia 安装更新") }
            is InstallResult.Failed -> _state.update { it.copy(message = result.message) }
        }
    }

    fun installerSettingsIntent(context: Context): Intent = updater.unknownSourcesSettingsIntent(context)

    fun dismissUpdate() {
        val update = _state.value.update
        // A forced update cannot be dismissed and stays in the state.
        if (update?.force == true) return
        _state.update { it.copy(update = null) }
    }

    fun clearInstallPermissionRequest() {
        _state.update { it.copy(showInstallPermissionPrompt = false) }
    }

    internal fun show(message: String) = _state.update { it.copy(message = message) }

    fun clearMessage() = _state.update { it.copy(message = null) }

    fun nextNotice() {
        _state.update { state ->
            val index = state.noticeIndex
            // A null index means no notice is showing, so the state is returned unchanged.
            if (index == null) {
                state
            } else {
                // Past the last notice the index is cleared
                state.copy(noticeIndex = (index + 1).takeIf { it < state.notices.size })
            }
        }
    }

    /**
     * Checks run top to bottom, so known phrases win over the length test. For example,
     * "Unexpected token" maps to the response-error text. Blank text, or raw text longer than 120
     * characters, gets the generic failure text. Anything else is shown as it is.
     */
    internal fun loginMessage(error: Throwable): String {
        val raw = error.message.orEmpty()
        return when {
            raw.contains("Incorrect email or password", ignoreCase = true) -> "邮箱或密码错误"
            raw.contains("too many password errors", ignoreCase = true) -> "密码错误次数过多，请稍后再试"
            raw.contains("JSON", ignoreCase = true) ||
                raw.contains("Unexpected", ignoreCase = true) ||
                raw.contains("Expected valid", ignoreCase = true) -> "登录服务响应异常，请稍后重试"
            raw.isBlank() || raw.length > 120 -> "登录失败，请稍后重试"
            else -> raw
        }
    }
}
