/*
 * Keeps one remembered email and password in private shared preferences, written asynchronously
 * with apply.
 */
package com.weltetia.android.data

import android.content.Context

/** The sign-in remembered with "remember me". */
class CredentialStore(context: Context) {
    private val prefs = context.getSharedPreferences("credentials", Context.MODE_PRIVATE)

    fun load(): RememberedCredentials? {
        // No saved email means nothing is remembered; a missing password loads as empty.
        val email = prefs.getString("email", null) ?: return null
        return RememberedCredentials(email, prefs.getString("password", null).orEmpty())
    }

    fun save(email: String, password: String) = prefs.edit().putString("email", email).putString("password", password).apply()

    fun clear() = prefs.edit().clear().apply()
}
