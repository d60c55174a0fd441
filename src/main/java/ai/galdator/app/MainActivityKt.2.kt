package ai.galdator.app

import ai.galdator.app.imaging.ImportImageIngest
import ai.galdator.app.imaging.IsolatedImageDecoder
import ai.galdator.app.imaging.ShareIn
import ai.galdator.chat.ChatRepository
import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelBrowserQuery
import android.content.Context
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.runBlocking
import java.io.File
import java.io.InputStream

private fun threadIdOf(state: MutableState<String>): String = state.value

private fun countOf(state: MutableState<Int>): Int = state.value

private fun setCount(state: MutableState<Int>, i: Int) { state.value = i }

private fun routeOf(state: MutableState<Route>): Route = state.value

fun pageOf(state: MutableState<Int>): Int = state.value

fun setPage(state: MutableState<Int>, i: Int) { state.value = i }

/**
 * Runs the chat import check for [file]. The repository serves as the import store, images are
 * ingested only when the repository has attachment files, and oversized data spills into the
 * "import-spill" directory under the app cache.
 */
fun checkImport(
    state: AppState,
    repository: ChatRepository,
    context: Context,
    openStream: () -> InputStream,
    file: ImportFile,
    cancelled: (() -> Boolean)? = null,
) = state.chatImport.check(
    openStream = openStream,
    store = repository,
    ingest = repository.attachmentFiles?.let { ImportImageIngest(IsolatedImageDecoder(context), it) },
    spillDir = File(context.cacheDir, "import-spill"),
    file = file,
    cancelled = cancelled,
)

/** Opens the current thread, or the thread list when there is none. */
private fun toChat(state: MutableState<String>, state1: MutableState<Route>) {
    val opened = threadIdOf(state)
    setRoute(
        state1,
        if (opened != null) Route.Chat(opened) else Route.Threads,
    )
}

/**
 * Leaves the import: an [ChatImportRunner.Opener.ARRIVAL] goes back to the chat, any other
 * opener returns to the chats settings.
 */
private fun importLeft(
    state: MutableState<String>,
    state1: MutableState<Route>,
    opener: ChatImportRunner.Opener,
) {
    if (opener == ChatImportRunner.Opener.ARRIVAL) toChat(state, state1) else setRoute(state1, Route.ChatsSettings)
}

/**
 * Gets the current thread or creates a new one, and remembers its id. Blocks until the
 * repository answers.
 */
private fun newChat(repository: ChatRepository, state: MutableState<String>): String {
    // Blocks the calling thread until the repository answers. A new thread id is "t-" plus the
    // clock in milliseconds, e.g. "t-1234" at 1234 ms. The clock is read again here, so the id can
    // differ by a few ms from the timestamp passed beside it.
    val t = runBlocking { repository.newOrCurrentThread(threadIdOf(state), System.currentTimeMillis()) { "t-" + System.currentTimeMillis() } }
    // The id is stored so that later calls reuse this thread instead of creating another.
    setThreadId(state, t)
    return t
}

private fun draftOf(state: MutableState<ShareIn.Draft>): ShareIn.Draft = state.value

private fun isBusy(state: MutableState<Boolean>): Boolean = state.value

private fun setBusy(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun currentRoute(state: MutableState<Route>): Route = state.value

/** The route a full-screen form returns to, as decided by [FormOpener]. */
private fun formParent(state: MutableState<Route>): Route = FormOpener.parent(currentRoute(state))

private fun pendingModel(state: MutableState<Pair<KnownModel, ModelBrowserDoor>?>): Pair<KnownModel, ModelBrowserDoor>? = state.value

private fun selectedModel(state: MutableState<Pair<KnownModel, ModelBrowserDoor>?>): Pair<KnownModel, ModelBrowserDoor>? = state.value

private fun isOpen(state: MutableState<Boolean>): Boolean = state.value

private fun setOpen(state: MutableState<Boolean>, z: Boolean) { state.value = z }

@Composable
fun errorNotice(s: String?) {
    // A null message shows as "unknown".
    Text("your chat history is still on this device — nothing was deleted — but this build couldn't open it, so it is running without history. error: " + (s ?: "unknown"))
}

@Composable
fun dismissButton(state: MutableState<Boolean>) {
    // Keyed on nothing, the remembered click handler survives recomposition and keeps the first
    // [state] it was given.
    TextButton(onClick = remember { { setOpen(state, false) } }) {
        Text("dismiss")
    }
}

private fun levelOf(state: MutableState<Float>): Float = state.value

fun setLevel(state: MutableState<Float>, f: Float) { state.value = f }

private fun isShown(state: MutableState<Boolean>): Boolean = state.value

private fun setShown(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun isExpanded(state: MutableState<Boolean>): Boolean = state.value

fun setExpanded(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun isConfirming(state: MutableState<Boolean>): Boolean = state.value

private fun setConfirming(state: MutableState<Boolean>, z: Boolean) { state.value = z }

/** Closes the confirmation and asks the app state to verify again. */
private fun onReverify(state: AppState, state1: MutableState<Boolean>) {
    // The confirmation closes before reverifying, so it stays closed even if reverify throws.
    setConfirming(state1, false)
    state.reverify()
}

private fun queryOf(state: MutableState<String>): String = state.value

private fun filtersOf(state: MutableState<Set<ModelBrowserQuery.Filter>>): Set<ModelBrowserQuery.Filter> = state.value

/**
 * Reads intValue so the count is never boxed.
 */
private fun tabOf(state: MutableIntState): Int = state.intValue
