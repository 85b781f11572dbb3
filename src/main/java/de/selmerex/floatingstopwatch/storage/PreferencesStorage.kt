/*
 * Thin wrapper over the default SharedPreferences, with save and get overloads picked by value
 * type (Boolean, Int, Long, String) and a key-presence check.
 */
package de.selmerex.floatingstopwatch.storage

import android.content.Context
import android.preference.PreferenceManager

class PreferencesStorage(context: Context) {

    private val prefs = PreferenceManager.getDefaultSharedPreferences(context)

    /**
     * apply() updates the in-memory values at once and writes to disk in the background, so a get
     * right after a save sees the new value.
     */
    fun save(key: String, value: Boolean) {
        prefs.edit().putBoolean(key, value).apply()
    }

    fun get(key: String, defValue: Boolean = false) = prefs.getBoolean(key, defValue)

    fun save(key: String, value: Int) {
        prefs.edit().putInt(key, value).apply()
    }

    fun get(key: String, defValue: Int = 0) = prefs.getInt(key, defValue)

    fun save(key: String, value: Long) {
        prefs.edit().putLong(key, value).apply()
    }

    fun get(key: String, defValue: Long = 0) = prefs.getLong(key, defValue)


    fun save(key: String, value: String) {
        prefs.edit().putString(key, value).apply()
    }

    /**
     * getString may yield null, in which case the default is returned.
     */
    fun get(key: String, default: String) = prefs.getString(key, default) ?: default

    fun hasKey(key: String) = prefs.contains(key)
}
