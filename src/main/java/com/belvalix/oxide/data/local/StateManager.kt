/*
 * Persists participant identities, UI flags and per-quiz session tokens in a Preferences DataStore
 * reached through context.dataStore. Each property maps the same data stream, so each one re-emits
 * whenever any stored key changes. Participants are saved as Gson JSON strings and parsed back on
 * read. Tokens are stored under keys built from the quiz ID and the public or private mode.
 */
package com.belvalix.oxide.data.local

import android.content.Context
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import com.google.gson.Gson
import com.belvalix.oxide.data.model.LocalParticipant
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

class StateManager(private val context: Context) {

    private val gson = Gson()

    /**
     * Emits null when the key is absent or blank, or when it holds JSON that Gson cannot parse.
     */
    val publicParticipant: Flow<LocalParticipant?> = context.dataStore.data
        .map { preferences -> parseParticipant(preferences[PUBLIC_PARTICIPANT_KEY]) }

    val privateParticipant: Flow<LocalParticipant?> = context.dataStore.data
        .map { preferences -> parseParticipant(preferences[PRIVATE_PARTICIPANT_KEY]) }

    /**
     * Defaults differ when a flag is unset: dark theme and anti-cheat fall back to true, and
     * navbar visibility falls back to false.
     */
    val isDarkTheme: Flow<Boolean> = context.dataStore.data
        .map { it[IS_DARK_THEME_KEY] ?: true }

    val isNavbarVisible: Flow<Boolean> = context.dataStore.data
        .map { it[IS_NAVBAR_VISIBLE_KEY] ?: false }

    val antiCheatEnabled: Flow<Boolean> = context.dataStore.data
        .map { it[ANTI_CHEAT_ENABLED_KEY] ?: true }

    /**
     * A malformed stored string yields null instead of throwing, so a corrupted entry acts as if
     * no participant were saved.
     */
    private fun parseParticipant(json: String?): LocalParticipant? {
        return json?.takeIf { it.isNotBlank() }?.let {
            try {
                gson.fromJson(it, LocalParticipant::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    suspend fun setDarkTheme(isDark: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[IS_DARK_THEME_KEY] = isDark
        }
    }

    suspend fun setNavbarVisibility(isVisible: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[IS_NAVBAR_VISIBLE_KEY] = isVisible
        }
    }

    suspend fun setAntiCheatEnabled(enabled: Boolean) {
        context.dataStore.edit { preferences ->
            preferences[ANTI_CHEAT_ENABLED_KEY] = enabled
        }
    }

    suspend fun savePublicParticipant(id: String, alias: String) {
        // Sets no API key, email or external ID, and sets the private flag to false.
        val participant = LocalParticipant(id, alias, null, null, null, false)
        val json = gson.toJson(participant)
        context.dataStore.edit { preferences ->
            preferences[PUBLIC_PARTICIPANT_KEY] = json
            // The same JSON is mirrored under the local key, and resetPublicParticipant removes
            // both in one edit so the two stay paired.
            preferences[LOCAL_PARTICIPANT_KEY] = json
        }
    }

    suspend fun resetPublicParticipant() {
        context.dataStore.edit { preferences ->
            preferences.remove(PUBLIC_PARTICIPANT_KEY)
            preferences.remove(LOCAL_PARTICIPANT_KEY)
        }
    }

    suspend fun savePrivateParticipant(apiKey: String, participantId: String, alias: String, email: String? = null, externalId: String? = null) {
        // Unlike the public save, this writes only the private key, and it marks the participant
        // private with the given API key.
        val participant = LocalParticipant(participantId, alias, apiKey, email, externalId, true)
        val json = gson.toJson(participant)
        context.dataStore.edit { preferences ->
            preferences[PRIVATE_PARTICIPANT_KEY] = json
        }
    }

    suspend fun resetPrivateParticipant() {
        context.dataStore.edit { preferences ->
            preferences.remove(PRIVATE_PARTICIPANT_KEY)
        }
    }

    /**
     * For example, quizId "q7" with isPrivate true gives "session.private.q7", so the public and
     * private tokens for one quiz never share a key.
     */
    private fun sessionTokenKey(quizId: String, isPrivate: Boolean): Preferences.Key<String> {
        val prefix = if (isPrivate) "private" else "public"
        return stringPreferencesKey("session.$prefix.$quizId")
    }

    suspend fun saveSessionToken(quizId: String, token: String, isPrivate: Boolean = false) {
        context.dataStore.edit { preferences ->
            preferences[sessionTokenKey(quizId, isPrivate)] = token
        }
    }

    /**
     * Reads only the current snapshot through first(), so it returns once instead of observing
     * later changes. The result is null when no token is stored.
     */
    suspend fun getSessionToken(quizId: String, isPrivate: Boolean = false): String? {
        return context.dataStore.data
            .map { it[sessionTokenKey(quizId, isPrivate)] }
            .first()
    }

    suspend fun clearSessionToken(quizId: String, isPrivate: Boolean = false) {
        context.dataStore.edit { preferences ->
            preferences.remove(sessionTokenKey(quizId, isPrivate))
        }
    }

    companion object {
        /**
         * These strings are the stored key names, so renaming one would leave values already saved
         * under the old name unreachable.
         */
        private val LOCAL_PARTICIPANT_KEY = stringPreferencesKey("local_participant_data")
        private val PUBLIC_PARTICIPANT_KEY = stringPreferencesKey("public_participant_data")
        private val PRIVATE_PARTICIPANT_KEY = stringPreferencesKey("private_participant_data")
        private val IS_DARK_THEME_KEY = booleanPreferencesKey("is_dark_theme")
        private val IS_NAVBAR_VISIBLE_KEY = booleanPreferencesKey("is_navbar_visible")
        private val ANTI_CHEAT_ENABLED_KEY = booleanPreferencesKey("anti_cheat_enabled")
    }
}
