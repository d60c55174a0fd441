/*
 * Wraps a private SharedPreferences file as Prefs, returning null for keys never written and
 * saving each value in the background with apply.
 */
package ai.galdator.app

import android.content.Context
import android.content.SharedPreferences

/** The settings file — a [SharedPreferences] file named "galdator-settings". */
class SettingsPrefs(context: Context) : Prefs {
    private val prefs = context.getSharedPreferences("galdator-settings", Context.MODE_PRIVATE)
    override fun getString(key: String): String? = prefs.getString(key, null)
    /**
     * apply updates the in-memory map at once, so a read straight after sees the new value.
     */
    override fun putString(key: String, value: String) = prefs.edit().putString(key, value).apply()
    /**
     * Checking contains first tells a stored false apart from a missing key.
     */
    override fun getBoolean(key: String): Boolean? =
        if (prefs.contains(key)) prefs.getBoolean(key, false) else null
    override fun putBoolean(key: String, value: Boolean) = prefs.edit().putBoolean(key, value).apply()
    override fun getInt(key: String): Int? =
        if (prefs.contains(key)) prefs.getInt(key, 0) else null
    override fun putInt(key: String, value: Int) = prefs.edit().putInt(key, value).apply()
}
