/*
 * Copies each VPN snapshot it receives into the view model's state, replacing the previous vpn
 * value.
 */
package com.weltetia.android.ui

import com.weltetia.android.vpn.VpnSnapshot

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update

internal class VpnStateCollector(val viewModel: MainViewModel) : FlowCollector<VpnSnapshot> {
    override suspend fun emit(value: VpnSnapshot) {
        viewModel._state.update { it.copy(vpn = value) }
    }
}
