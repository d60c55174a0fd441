/*
 * Validates the typed model reference and either reports a problem, re-focuses a pull already
 * running, or starts a new background pull. It is invoked as a plain click handler, reading and
 * writing the shared Compose states it was given, and each tap leaves exactly one of refProblem or
 * startedRef set.
 */
package ai.galdator.app

import ai.galdator.providers.OllamaDownloadCenter
import androidx.compose.runtime.MutableState

internal class StartPullAction(
    private val center: OllamaDownloadCenter,
    private val baseUrl: String,
    private val onStarted: (String) -> Unit,
    private val onBack: () -> Unit,
    private val ref: MutableState<String>,
    private val refProblem: MutableState<String?>,
    private val startedRef: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        val ref = ref.value.trim()
        // Both messages are cleared first so a message from an earlier tap never lingers beside
        // the new outcome.
        refProblem.value = null
        startedRef.value = null
        when {
            ref.isEmpty() -> refProblem.value = "Enter a model name or a full sharded GGUF (…gguf-00001-of-N.gguf URL)."
            // Only this shard check sees the normalized URL; isDownloading, start and onStarted all
            // get the trimmed text as typed.
            OllamaClient.partGgufGroup(UserUrl.normalize(ref)) != null ->
                refProblem.value = "That's one shard of a sharded GGUF — tap a later shard, or paste the …-of-N master URL to use the whole model."
            center.isDownloading(ref) -> {
                // Already downloading/extracting → re-focus it instead of stacking a duplicate pull.
                startedRef.value = "Pull already running — bring up".also { onStarted(ref) }
            }
            else -> {
                center.start(ref, baseUrl)
                startedRef.value = "Pull started in the background — progress + bring-up will run here"
                onStarted(ref)
                // Only a fresh start leaves the screen; the re-focus branch stays put.
                onBack()
            }
        }
    }
}
