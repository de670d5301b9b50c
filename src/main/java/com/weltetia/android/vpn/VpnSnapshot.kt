/*
 * Holds one immutable reading of the VPN connection: state, node, traffic, delay and error.
 */
package com.weltetia.android.vpn

/**
 * Defaults describe a disconnected state with zero traffic and no delay or error.
 */
data class VpnSnapshot(
    val state: ConnectionState = ConnectionState.DISCONNECTED,
    val nodeName: String = "",
    val uploadPerSecond: Long = 0,
    val downloadPerSecond: Long = 0,
    val delayMs: Int? = null,
    val error: String? = null,
)
