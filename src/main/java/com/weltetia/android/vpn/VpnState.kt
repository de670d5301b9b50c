package com.weltetia.android.vpn

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide holder of the current [VpnSnapshot], exposed read-only through [flow]. */
object VpnState {
    private val mutable = MutableStateFlow(VpnSnapshot())
    val flow: StateFlow<VpnSnapshot> = mutable.asStateFlow()

    /**
     * Data class equality means an equal snapshot replaces nothing, so collectors see no new
     * emission.
     */
    fun set(value: VpnSnapshot) { mutable.value = value }

    fun update(block: (VpnSnapshot) -> VpnSnapshot) { mutable.value = block(mutable.value) }
}
