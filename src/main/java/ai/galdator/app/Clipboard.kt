package ai.galdator.app

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.PersistableBundle

/** Copies text and clips to the system clipboard. */
object Clipboard {
    private const val LABEL = "galdator"

    /** The clipboard bound to the application context, once the process has started. */
    @Volatile
    private var manager: ClipboardManager? = null

    /** Binds the clipboard to the application, so later copies need no activity. */
    fun onProcessStart(context: Context) {
        manager = context.applicationContext.getSystemService(ClipboardManager::class.java)
    }

    fun copy(context: Context, text: String) = copy(context, ClipData.newPlainText(LABEL, text))

    fun copy(context: Context, clip: ClipData) {
        (manager ?: context.getSystemService(ClipboardManager::class.java))?.setPrimaryClip(clip)
    }

    /** Copies a secret (an API key): the system keeps it out of clipboard previews. */
    fun copySensitive(context: Context, text: String) {
        val clip = ClipData.newPlainText(LABEL, text)
        clip.description.extras = PersistableBundle().apply {
            putBoolean(ClipDescription.EXTRA_IS_SENSITIVE, true)
        }
        copy(context, clip)
    }
}
