/*
 * Keeps the panel address, login, chosen node and route mode in one DataStore preferences file.
 * Each getter reads a single snapshot with first() and returns a default for a missing key; each
 * save suspends until the edit is committed and returns the updated preferences.
 */
package com.weltetia.android.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.flow.first

/** The signed-in session and the user's choices, kept in DataStore preferences. */
class SessionStore(context: Context) {
    /**
     * The companion map, guarded by this lock, is shared by every SessionStore, so instances built
     * from any context reuse the DataStore for the same file path.
     */
    private val dataStore = context.preferencesDataStoreFile("session").let { file ->
        // DataStore allows one instance per file in a process.
        synchronized(stores) { stores.getOrPut(file.absolutePath) { PreferenceDataStoreFactory.create { file } } }
    }

    private suspend fun read() = dataStore.data.first()

    suspend fun baseUrl(): String = read()[BASE_URL].orEmpty()
    suspend fun authData(): String = read()[AUTH_DATA].orEmpty()
    suspend fun email(): String = read()[EMAIL].orEmpty()
    suspend fun selectedNodeId(): Long? = read()[NODE_ID]
    suspend fun selectedNodeName(): String = read()[NODE_NAME].orEmpty()
    /**
     * A missing or unrecognised stored name falls back to SMART instead of throwing.
     */
    suspend fun routeMode(): RouteMode = read()[ROUTE_MODE]?.let { runCatching { RouteMode.valueOf(it) }.getOrNull() } ?: RouteMode.SMART

    suspend fun saveBaseUrl(url: String): Preferences = dataStore.edit { it[BASE_URL] = url }
    suspend fun saveLogin(auth: String, email: String): Preferences = dataStore.edit { it[AUTH_DATA] = auth; it[EMAIL] = email }
    suspend fun saveNode(id: Long, name: String): Preferences = dataStore.edit { it[NODE_ID] = id; it[NODE_NAME] = name }
    suspend fun saveRouteMode(mode: RouteMode): Preferences = dataStore.edit { it[ROUTE_MODE] = mode.name }
    /**
     * Only the auth data is removed; base URL, email, node and route mode stay.
     */
    suspend fun clearLogin(): Preferences = dataStore.edit { it.remove(AUTH_DATA) }

    private companion object {
        val stores = mutableMapOf<String, DataStore<Preferences>>()
        val BASE_URL = stringPreferencesKey("base_url")
        val AUTH_DATA = stringPreferencesKey("auth_data")
        val EMAIL = stringPreferencesKey("email")
        val NODE_ID = longPreferencesKey("selected_node_id")
        val NODE_NAME = stringPreferencesKey("selected_node_name")
        val ROUTE_MODE = stringPreferencesKey("route_mode")
    }
}
