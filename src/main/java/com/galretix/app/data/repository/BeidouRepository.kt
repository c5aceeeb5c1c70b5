package com.galretix.app.data.repository

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

/**
 * Renaming this file would orphan previously saved settings.
 */
internal val Context.beidouDataStore: DataStore<Preferences> by preferencesDataStore(name = "beidou_settings")
