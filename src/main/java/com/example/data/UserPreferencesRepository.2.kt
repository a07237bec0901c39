/*
 * Defines a Context extension that yields one preferences DataStore, created by the delegate and
 * stored under a fixed file name.
 */
package com.example.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.pongDataStore: DataStore<Preferences> by preferencesDataStore(name = "pong_challenge_prefs")
