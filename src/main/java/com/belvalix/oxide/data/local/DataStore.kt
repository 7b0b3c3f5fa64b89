package com.belvalix.oxide.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * One preferences file for the whole process, shared by every StateManager.
 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "oxide_state")
