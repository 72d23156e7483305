/*
 * Wraps one private SharedPreferences file, meemo_kv, with typed getters and setters. Because
 * prefs is lateinit, init must run before any other call or that call throws.
 */
package common

import android.content.Context
import android.content.SharedPreferences

/**
 * The app's one key-value store, a SharedPreferences file. The Application initialises it.
 */
object KvStore {
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        prefs = context.getSharedPreferences("meemo_kv", Context.MODE_PRIVATE)
    }

    /**
     * Reading a key with a type other than the one stored throws ClassCastException.
     */
    fun getBoolean(key: String, def: Boolean = false): Boolean = prefs.getBoolean(key, def)

    /**
     * apply updates memory at once and writes to disk in the background, so a following get
     * already sees the value.
     */
    fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()

    fun getLong(key: String, def: Long = 0L): Long = prefs.getLong(key, def)

    fun putLong(key: String, value: Long) = prefs.edit().putLong(key, value).apply()

    fun getInt(key: String, def: Int): Int = prefs.getInt(key, def)

    fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()

    fun getString(key: String, def: String): String = prefs.getString(key, def) ?: def

    fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
}
