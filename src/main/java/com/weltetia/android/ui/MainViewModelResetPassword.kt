/*
 * Checks a password reset request locally, then sends it through the repository with loading set.
 * The field checks come before the busy check, so bad input always gets a message, while a valid
 * request is dropped silently if a load or a code send is running.
 */
package com.weltetia.android.ui

import android.util.Patterns

import kotlinx.coroutines.flow.update

class MainViewModelResetPassword(val viewModel: MainViewModel, val email: String, val code: String, val password: String, val confirm: String) {
    suspend fun invokeSuspend() {
        val normalizedEmail = email.trim()
        
        // 本地验证
        if (!Patterns.EMAIL_ADDRESS.matcher(normalizedEmail).matches() || !code.matches(Regex("[0-9]{6}"))) {
            // The code must be exactly six ASCII digits, so "12345" and "12a456" both stop here.
            viewModel.show("请输入邮箱和 6 位验证码")
            return
        }
        if (password.length < 8) {
            viewModel.show("新密码至少 8 位")
            return
        }
        if (password != confirm) {
            viewModel.show("两次新密码不一致")
            return
        }
        if (viewModel._state.value.loading || viewModel._state.value.resetCodeSending) return
        
        viewModel._state.update { it.copy(loading = true) }
        runCatching {
            viewModel.repo.resetPassword(normalizedEmail, code, password)
        }.onSuccess {
            // On success the password and remember flag are cleared, and passwordResetCount goes
            // up by one.
            viewModel._state.update {
                it.copy(
                    loading = false,
                    email = normalizedEmail,
                    password = "",
                    rememberCredentials = false,
                    passwordResetCount = it.passwordResetCount + 1
                )
            }
            viewModel.show("密码修改成功，请使用新密码登录")
        }.onFailure {
            viewModel._state.update { state -> state.copy(loading = false) }
            // The server message is cut to 90 characters, and the fixed text is used when the
            // message is null.
            viewModel.show("重置失败：${it.message?.take(90) ?: "验证码错误或过期"}")
        }
    }
}
