/*
 * Appends trace lines to a log file in the app's files directory. append does nothing until enable
 * sets the file, and a shared lock keeps these writes from interleaving.
 */
package ai.galdator.app

import android.content.Context
import java.io.File

/** Appends scroll trace lines to files/scrolltrace.log; [enable] truncates the file. */
object ScrollTraceFile {
    private var file: File? = null
    private val lock = Any()

    fun enable(context: Context) {
        synchronized(lock) {
            val f = File(context.filesDir, "scrolltrace.log")
            f.writeText("")
            file = f
        }
        ai.galdator.app.ScrollTraceEnabled.value = true
    }

    fun append(line: String) {
        synchronized(lock) {
            val f = file ?: return
            f.appendText(line + "\n")
        }
    }
}
