/*
 * Holds wait limits in milliseconds (ten and four minutes) and applies the idle limit as the Okio
 * per-read timeout on a source.
 */
package ai.galdator.inference

import okio.BufferedSource
import java.util.concurrent.TimeUnit

object StreamTimeouts {
    const val HEADER_WAIT_MS = 10 * 60_000L

    const val STREAM_IDLE_MS = 4 * 60_000L

    fun startStream(source: BufferedSource, idleMs: Long = STREAM_IDLE_MS) {
        source.timeout().timeout(idleMs, TimeUnit.MILLISECONDS)
    }
}
