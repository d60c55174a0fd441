package ai.galdator.ondevice

import java.io.File

/** Remembers the last working backend per key in a small tab-separated file. */
class BackendMemo(private val file: File) {

    companion object {
        private const val MAX_ENTRIES = 16

        /** Slot key for "this model on this backend ladder": model file name plus the ladder's rungs. */
        fun key(modelPath: String, ladder: List<BackendKind>): String {
            // Ladder order is part of the key, e.g. "model.bin|GPU,CPU", so a reordered ladder
            // uses a separate slot.
            val tag = ladder.joinToString(",") { it.name }
            return "${File(modelPath).name}|$tag"
        }
    }

    /** Last backend remembered for [key], or null — missing/corrupt → null. */
    fun remembered(key: String): BackendKind? = runCatching {
        file.takeIf { it.isFile }?.readLines()?.firstNotNullOfOrNull { line ->
            val (k, v) = line.split('\t', limit = 2).takeIf { it.size == 2 } ?: return@firstNotNullOfOrNull null
            // An unknown backend name gives null, so the search moves on to later lines.
            if (k == key) BackendKind.entries.find { it.name == v } else null
        }
    }.getOrNull()

    /**
     * Remember [kind] as the known-good rung for [key].
     * Best-effort write; a cap keeps the newest [MAX_ENTRIES] slots.
     */
    fun remember(key: String, kind: BackendKind) {
        runCatching {
            // Drops the old line for this key, so each key appears at most once. It keeps the last
            // 15 lines and appends the new one at the end, so the oldest slots are evicted first.
            val kept = (file.takeIf { it.isFile }?.readLines().orEmpty())
                .filterNot { it.startsWith("$key\t") }
                .takeLast(MAX_ENTRIES - 1) + "$key\t${kind.name}"
            file.parentFile?.mkdirs()
            file.writeText(kept.joinToString("\n"))
        }
    }

    /**
     * [ladder] reordered so the remembered rung for [key] comes first.
     * The ladder CONTENTS are unchanged — bottom-rung guarantees survive — so
     * a stale memo costs time (one dead rung), never correctness.
     */
    fun reorder(ladder: List<BackendKind>, key: String): List<BackendKind> {
        val remembered = remembered(key) ?: return ladder
        // A remembered rung from a different ladder is ignored.
        if (remembered !in ladder) return ladder
        // For example, with ladder [GPU, CPU] and remembered CPU, the result is [CPU, GPU].
        return listOf(remembered) + ladder.filterNot { it == remembered }
    }
}
