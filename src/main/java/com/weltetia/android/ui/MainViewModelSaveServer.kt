/*
 * Checks a panel address and tests the connection. Only when the test passes is the address saved
 * and the login screen shown.
 */
package com.weltetia.android.ui

import kotlinx.coroutines.flow.update

class MainViewModelSaveServer(val viewModel: MainViewModel, val url: String) {
    suspend fun invokeSuspend() {
        // Spaces are trimmed first, then every trailing slash, so an address ending in "//" is
        // stored without them.
        val cleanedUrl = url.trim().trimEnd('/')
        // Only the scheme prefix is checked here; reaching the server is left to testServer.
        if (!cleanedUrl.startsWith("https://") && !cleanedUrl.startsWith("http://")) {
            viewModel.show("请输入完整面板地址")
            return
        }
        
        viewModel._state.update { it.copy(loading = true) }
        
        // 测试服务器连接
        if (!viewModel.repo.testServer(cleanedUrl)) {
            viewModel._state.update { it.copy(loading = false, message = "无法连接 XBoard") }
            return
        }
        
        // 保存 Base URL 并更新状态
        viewModel.repo.saveBaseUrl(cleanedUrl)
        viewModel._state.update { it.copy(loading = false, screen = AppScreen.Login, baseUrl = cleanedUrl) }
    }
}
