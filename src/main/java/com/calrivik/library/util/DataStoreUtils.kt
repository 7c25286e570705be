/*
 * Keeps app settings in a preferences DataStore file in the app's files directory and mirrors its
 * contents into a StateFlow, so reads are synchronous. Writes are suspend edits, and reads see
 * them only after the flow emits. Before the first load, every read returns null.
 */
package com.calrivik.library.util

import android.content.Context
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.longPreferencesKey
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn

class DataStoreUtils(context: Context) {
    val dataStore = PreferenceDataStoreFactory.create {
        context.filesDir.resolve("settings.preferences_pb")
    }
    /**
     * Collection starts at construction on an IO scope. The empty initial value covers the gap
     * before the file is read.
     */
    val state = dataStore.data.stateIn(CoroutineScope(SupervisorJob() + Dispatchers.IO), SharingStarted.Eagerly, emptyPreferences())

    /**
     * Returns the current value stored under [key] from the state flow.
     * ByteArray values are returned as copies.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> getWithFallback(key: Preferences.Key<T>): T? {
        val prefs = state.value
        val res = prefs[key]
        // A ByteArray is copied so callers cannot change the array held in the cached preferences.
        return if (res is ByteArray) {
            res.copyOf() as T
        } else {
            res
        }
    }

    suspend fun setDouble(name: String, value: Double) {
        dataStore.edit { it[doublePreferencesKey(name)] = value }
    }

    /** Stores the current time under [name]. */
    suspend fun setLong(name: String) {
        dataStore.edit { it[longPreferencesKey(name)] = System.currentTimeMillis() }
    }

    companion object {
        @JvmField
        @Volatile
        var instance: DataStoreUtils? = null
    }
}
