/*
 * Defines one Preferences DataStore on Context, named mes_mobile_store; the top-level delegate
 * keeps a single instance for that file.
 */
package com.lorvetro.mobile.data.local

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.mesDataStore: DataStore<Preferences> by preferencesDataStore(name = "mes_mobile_store")
