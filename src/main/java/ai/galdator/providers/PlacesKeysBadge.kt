package ai.galdator.providers

object PlacesKeysBadge {
    // the key counts of cloud entries as words: how many have a key and
    // how many still need one.
    fun cloud(keyed: Int, unkeyed: Int): String {
        // 2 keyed and 1 unkeyed give "2 · 1 needs key"; 3 unkeyed alone give "3 need keys".
        val missing = if (unkeyed == 1) "1 needs key" else "$unkeyed need keys"
        return when {
            keyed == 0 && unkeyed == 0 -> "none"
            keyed == 0 -> missing
            unkeyed == 0 -> "$keyed"
            else -> "$keyed · $missing"
        }
    }
}
