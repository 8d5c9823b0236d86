/*
 * Keeps one string under the fixed key session_json in a private preferences file named
 * session_store. Each save overwrites the last, and any instance made from the same app's context
 * reads it back.
 */
package com.tenjin.android.store

import android.content.Context

/**
 * The session store: keeps the session JSON in the app's SharedPreferences, so that it outlives
 * the process.
 */
class SessionStore(context: Context) {

    private val preferences = context.getSharedPreferences("session_store", Context.MODE_PRIVATE)

    /** Saves the session JSON. Written at once, since callers run it off the main thread. */
    fun save(json: String) {
        preferences.edit().putString("session_json", json).commit()
    }

    /** The saved session JSON, or null when none was saved. */
    fun load(): String? = preferences.getString("session_json", null)
}
