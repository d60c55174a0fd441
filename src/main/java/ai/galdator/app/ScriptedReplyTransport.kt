package ai.galdator.app

import ai.galdator.inference.GenerationTransport
import ai.galdator.inference.Tool
import ai.galdator.inference.TurnResult
import kotlinx.coroutines.delay

/**
 * A [GenerationTransport] that streams a canned reply through the normal runTurn/onPartial
 * path, one growing prefix every [intervalMs], then returns the full text.
 */
class ScriptedReplyTransport(
    private val text: String,
    private val intervalMs: Long = 33L,
) : GenerationTransport {

    override suspend fun runTurn(
        messages: List<Map<String, Any?>>,
        includeTools: Boolean,
        tools: List<Tool>,
        onPartial: (String) -> Unit,
    ): TurnResult {
        // Messages and tools are ignored. Empty text yields no partials and returns at once.
        for (end in partialEnds(text.length)) {
            delay(intervalMs)
            onPartial(text.substring(0, end))
        }
        return TurnResult(text)
    }

    companion object {
        /** Irregular chunk sizes, cycled deterministically. */
        private val STEPS = intArrayOf(4, 3, 5, 2, 6, 4, 3)

        /** The end-offsets (exclusive) of each partial prefix — cumulative cycled [STEPS], last
         * entry == [length]. */
        fun partialEnds(length: Int): List<Int> = buildList {
            var cut = 0
            var i = 0
            while (cut < length) {
                // The last step is clamped to length. For length 10 the ends are 4, 7, 10.
                cut = minOf(length, cut + STEPS[i % STEPS.size])
                add(cut)
                i++
            }
        }
    }
}
