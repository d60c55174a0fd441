package ai.galdator.app

import android.os.Trace
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import java.util.concurrent.atomic.AtomicInteger

/**
 * Internal performance instrumentation. This is UI scaffolding, not a product
 * surface: traces are emitted only through [android.os.Trace]; async sections and counters
 * are skipped when no trace collector is attached.
 */
object NavTrace {
    /**
     * Each begin takes a fresh cookie starting at 1, so overlapping async sections with the same
     * label pair with their own end.
     */
    private val cookies = AtomicInteger(0)

    fun name(r: Route?): String = r?.let { RouteCodec.encode(it).substringBefore(':') } ?: "none"

    fun begin(label: String): Int {
        val cookie = cookies.incrementAndGet()
        // A cookie is returned even when tracing is off, so callers can call end without checking.
        if (Trace.isEnabled()) Trace.beginAsyncSection(label, cookie)
        return cookie
    }

    fun end(label: String, cookie: Int) {
        if (Trace.isEnabled()) Trace.endAsyncSection(label, cookie)
    }

    fun count(label: String, value: Long) {
        if (Trace.isEnabled()) Trace.setCounter(label, value)
    }

    @Composable
    inline fun section(label: String, content: @Composable () -> Unit) {
        // This is a synchronous section, so begin and end must run on the same thread and nest
        // properly.
        Trace.beginSection(label)
        content()
        Trace.endSection()
    }
}

/** Holds an async trace section named [label] open while [running] is true. */
@Composable
fun TraceWhile(label: String, running: Boolean) {
    // When running becomes false, the effect leaves composition and its disposal ends the section.
    if (!running) return
    DisposableEffect(label) {
        val cookie = NavTrace.begin(label)
        onDispose { NavTrace.end(label, cookie) }
    }
}
