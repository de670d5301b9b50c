/*
 * Picks the node to connect through. It refuses offline nodes, and it refuses any change while the
 * VPN state is anything other than DISCONNECTED or ERROR.
 */
package com.weltetia.android.ui

import com.weltetia.android.data.NodeSummary
import com.weltetia.android.vpn.ConnectionState

import kotlinx.coroutines.flow.update

class MainViewModelSelectNode(val viewModel: MainViewModel, val node: NodeSummary) {
    suspend fun invokeSuspend() {
        if (!node.online) {
            viewModel.show("该节点正在维护")
            return
        }
        if (viewModel._state.value.vpn.state != ConnectionState.DISCONNECTED && viewModel._state.value.vpn.state != ConnectionState.ERROR) {
            viewModel.show("请先断开当前连接，再更换节点")
            return
        }
        // The node is saved before the selected id and name in state change.
        viewModel.repo.saveNode(node)
        viewModel._state.update {
            it.copy(
                selectedNodeId = node.id,
                selectedNodeName = node.name
            )
        }
    }
}
