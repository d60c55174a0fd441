package ai.galdator.app

import java.util.Comparator
import java.util.Map

/** Orders map entries by their String key. */
public class RequestDebugCardKeyComparator<T> : Comparator<Any?> {
    override fun compare(a: Any?, b: Any?): Int {
        // The casts throw unless both arguments are entries with non-null String keys.
        val t = a as Map.Entry<*, *>; val u = b as Map.Entry<*, *>
        return compareValues(t.key as String, u.key as String)
    }
}
