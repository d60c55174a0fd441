/*
 * Stores Prefs values in one HashMap shared by all three types, so writing a key under one type
 * replaces any value it held under another.
 */
package ai.galdator.app

/** An in-memory [Prefs]; [map] exposes what was stored. */
class InMemoryPrefs : Prefs {
    val map = HashMap<String, Any>()

    /**
     * A missing key, or one last written under another type, reads as null through the safe cast.
     */
    override fun getString(key: String) = map[key] as? String

    override fun putString(key: String, value: String) {
        map[key] = value
    }

    override fun getBoolean(key: String) = map[key] as? Boolean

    override fun putBoolean(key: String, value: Boolean) {
        map[key] = value
    }

    override fun getInt(key: String) = map[key] as? Int

    override fun putInt(key: String, value: Int) {
        map[key] = value
    }
}
