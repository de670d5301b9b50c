/*
 * Holds one immutable snapshot of what the app's screens show, from sign-in fields and
 * subscription data to VPN status, update download and notices. Every property has a default, so a
 * no-argument instance describes the setup screen with nothing loaded.
 */
package com.weltetia.android.ui

import com.weltetia.android.data.NodeSummary
import com.weltetia.android.data.NoticeData
import com.weltetia.android.data.RouteMode
import com.weltetia.android.data.SubscriptionData
import com.weltetia.android.update.UpdateManifest
import com.weltetia.android.vpn.VpnSnapshot

/**
 * As a data class, it compares by value and yields changed states through copy(). Its nullable
 * fields default to null, meaning not yet set.
 */
data class UiState(
    val screen: AppScreen = AppScreen.Setup,
    val tab: MainTab = MainTab.HOME,
    val baseUrl: String = "",
    val email: String = "",
    val password: String = "",
    val rememberCredentials: Boolean = false,
    val resetCodeSending: Boolean = false,
    val resetCodeSendCount: Int = 0,
    val passwordResetCount: Int = 0,
    val loading: Boolean = false,
    val message: String? = null,
    val subscription: SubscriptionData? = null,
    val nodes: List<NodeSummary> = emptyList(),
    val selectedNodeId: Long? = null,
    val selectedNodeName: String = "",
    val routeMode: RouteMode = RouteMode.SMART,
    val vpn: VpnSnapshot = VpnSnapshot(),
    val update: UpdateManifest? = null,
    val updateDownloadProgress: Int? = null,
    val downloadedApk: String? = null,
    val showInstallPermissionPrompt: Boolean = false,
    val notices: List<NoticeData> = emptyList(),
    val noticeIndex: Int? = null
)
