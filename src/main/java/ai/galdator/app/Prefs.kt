package ai.galdator.app

/**
 * A small key-value store: [SettingsPrefs] keeps it in the "galdator-settings" file, [InMemoryPrefs]
 * in a map. A getter answers null for a key that was never stored.
 */
interface Prefs {
    fun getString(key: String): String?
    fun putString(key: String, value: String)
    fun getBoolean(key: String): Boolean?
    fun putBoolean(key: String, value: Boolean)
    fun getInt(key: String): Int?
    fun putInt(key: String, value: Int)
}
