/*
 * Signs a user in against the base URL held in state, then saves or clears the remembered
 * credentials, loads notices, switches to the main screen and refreshes. Every step reads or
 * updates the view model's shared _state, and loading stays true from the login call until the
 * failure update or the final update.
 */
package com.weltetia.android.ui

import kotlinx.coroutines.flow.update

class MainViewModelLogin(val viewModel: MainViewModel, val email: String, val password: String, val rememberCredentials: Boolean) {
    suspend fun invokeSuspend() {
        if (email.isBlank() || password.isBlank()) {
            viewModel.show("请输入邮箱和密码")
            return
        }
        
        val normalizedEmail = email.trim()
        viewModel._state.update { it.copy(loading = true) }
        runCatching {
            viewModel.repo.login(viewModel._state.value.baseUrl, normalizedEmail, password)
        }.onFailure {
            // Because onFailure is inline, this return leaves invokeSuspend itself, so a failed
            // login never stores credentials or changes screen.
            viewModel._state.update { state -> state.copy(loading = false, message = viewModel.loginMessage(it)) }
            return
        }
        if (rememberCredentials) {
            viewModel.repo.saveRememberedCredentials(normalizedEmail, password)
        } else {
            viewModel.repo.clearRememberedCredentials()
        }
        // A failing notices call gives an empty list, so it cannot undo a login that already
        // succeeded.
        val notices = runCatching { viewModel.repo.notices() }.getOrDefault(emptyList())
        // noticeIndex is 0 when there are notices and null when the list is empty.
        viewModel._state.update { 
            it.copy(
                loading = false,
                screen = AppScreen.Main,
                email = normalizedEmail,
                password = if (rememberCredentials) password else "",
                rememberCredentials = rememberCredentials,
                notices = notices,
                noticeIndex = notices.indices.firstOrNull()
            )
        }
        viewModel.refresh()
    }
}
