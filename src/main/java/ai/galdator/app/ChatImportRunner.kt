package ai.galdator.app

import ai.galdator.chat.imports.ChatImport
import ai.galdator.chat.imports.ChatImportWriter
import ai.galdator.chat.imports.ImageIngest
import ai.galdator.chat.imports.ImportStore
import ai.galdator.chat.imports.ImportSummary
import ai.galdator.chat.imports.NotAnExportException
import ai.galdator.chat.imports.StoredSource
import ai.galdator.inference.GroundingSource

import java.io.InputStream

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The chat export import machine: preview, import, then an optional offer to delete the export
 * once the import is closed.
 *
 * One phase at a time: opening, closing, cancelling and dismissing are refused while a check or
 * an import is in flight.
 */
class ChatImportRunner(
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
) {
    private val _state = MutableStateFlow<ChatImportUi>(ChatImportUi.Idle)
    val state: StateFlow<ChatImportUi> = _state

    /** The file last passed to [check], reopened by [confirm]. */
    private var file: File? = null

    /** The offer to show once the import closes. */
    private var earned: ExportDelete.Offer? = null

    private val _exportDelete = MutableStateFlow<ExportDelete?>(null)
    val exportDelete: StateFlow<ExportDelete?> = _exportDelete

    /** The export's delete capability, present only while an offer is live. */
    private var offered: (() -> Boolean)? = null

    /** Where to return after this import, chosen by whoever opened it. */
    private var opener: Opener = Opener.SETTINGS

    /** A check or an import is in flight. */
    val isBusy: Boolean get() = _state.value.let { it is ChatImportUi.Checking || it is ChatImportUi.Importing }

    /** Records who opened the import, unless one is already running. */
    fun opened(from: Opener) {
        // The return target cannot change while a check or an import runs.
        if (!isBusy) opener = from
    }

    /** Closes the import and returns where to go back to. Null while a check or an import is in flight. */
    fun done(): Opener? {
        if (isBusy) return null
        close()
        return opener
    }

    fun check(
        open: () -> InputStream,
        store: ImportStore,
        images: ImageIngest? = null,
        spillDir: java.io.File? = null,
        about: ImportFile = ImportFile(),
        // Present only when the export may be offered for deletion after a successful import.
        delete: (() -> Boolean)? = null,
    ) {
        // Ignored while busy, so a running check or import keeps its file.
        if (isBusy) return
        // Kept so that confirm() can reopen the same source with the same settings and delete
        // capability.
        file = File(open, store, images, spillDir, about, delete)
        _state.value = ChatImportUi.Checking(about)
        scope.launch {
            // A Confirm result carries about on from the request. Failed results pass through
            // unchanged.
            _state.value = run(open, store, images = images, spillDir = spillDir, dryRun = true)
                .let { if (it is ChatImportUi.Confirm) it.copy(it.preview, about) else it }
        }
    }

    fun confirm() {
        val previewed = _state.value as? ChatImportUi.Confirm ?: return
        // A preview with no chats cannot be confirmed. Its count is also the total shown in
        // Importing.
        if (previewed.preview.chatsImported == 0) return
        val picked = file ?: return
        _state.value = ChatImportUi.Importing(0, previewed.preview.chatsImported)
        scope.launch {
            val outcome = run(
                open = picked.open,
                store = picked.store,
                progress = { saved ->
                    (_state.value as? ChatImportUi.Importing)?.let { _state.value = it.copy(read = saved) }
                },
                images = picked.images,
                spillDir = picked.spillDir,
                dryRun = false,
            )
            _state.value = outcome
            if (outcome is ChatImportUi.Finished && offersDelete(outcome.summary, picked.delete != null)) {
                // The offer is only held here. It is published by close(), so it never appears
                // while the result is on screen.
                earned = ExportDelete.Offer(picked.about.name)
            }
        }
    }

    fun keepExport() {
        if (_exportDelete.value !is ExportDelete.Offer) return
        _exportDelete.value = null
        offered = null
    }

    fun deleteExport() {
        val can = offered
        // Acts only while an offer is showing and its capability is still held.
        if (_exportDelete.value !is ExportDelete.Offer || can == null) return
        _exportDelete.value = ExportDelete.Deleting
        // Cleared before the launch, so a second tap while deleting finds no capability and never
        // runs the delete twice.
        offered = null
        scope.launch {
            // A delete that throws counts as a failure, the same as one returning false.
            val gone = runCatching { can() }.getOrDefault(false)
            _exportDelete.value = if (gone) null else ExportDelete.Failed
        }
    }

    fun dismissDeleteFailure() {
        if (_exportDelete.value == ExportDelete.Failed) _exportDelete.value = null
    }

    fun dismiss() {
        if (isBusy) return
        _state.value = ChatImportUi.Idle
        file = null
        earned = null
        _exportDelete.value = null
        offered = null
    }

    /** Dismisses the import, then offers to delete the export if the import earned it. */
    fun close() {
        if (isBusy) return
        // Both are read before dismiss(), which clears earned and file; reading them afterwards
        // would never produce an offer.
        val card = earned
        val can = file?.delete
        dismiss()
        if (card != null && can != null) {
            offered = can
            _exportDelete.value = card
        }
    }

    /** Closes the import and discards any incoming export kept in [cacheDir]. */
    fun leave(cacheDir: java.io.File) {
        if (isBusy) return
        close()
        IncomingExport.discard(cacheDir)
    }

    /** Leaves the import and returns where it was opened from. */
    fun cancel(cacheDir: java.io.File): Opener {
        leave(cacheDir)
        return opener
    }

    private class File(
        val open: () -> InputStream,
        val store: ImportStore,
        val images: ImageIngest?,
        val spillDir: java.io.File?,
        val about: ImportFile,
        val delete: (() -> Boolean)?,
    )

    /** Where to return after the import closes. */
    enum class Opener { SETTINGS, ARRIVAL }

    companion object {

        /** Encodes stored sources as grounding JSON; no sources encode as an empty list. */
        val encodeSources: (List<StoredSource>) -> String = { list ->
            GroundingSource.encodedJSON(list.map { GroundingSource(it.url, it.domain, it.title, "") }) ?: "[]"
        }

        /** Deletion is offered only when at least one chat was imported and the export can be deleted. */
        fun offersDelete(after: ImportSummary, deletable: Boolean) = after.chatsImported > 0 && deletable

        suspend fun run(
            open: () -> InputStream,
            store: ImportStore,
            progress: (Int) -> Unit = {},
            images: ImageIngest? = null,
            spillDir: java.io.File? = null,
            dryRun: Boolean = false,
        ): ChatImportUi {
            // A failure to open is CANT_OPEN. Any later failure is WRONG_FILE or STOPPED, and use
            // closes the stream in every case.
            val stream = try {
                open()
            } catch (_: Exception) {
                return ChatImportUi.Failed(ChatImportUi.Failed.Reason.CANT_OPEN)
            }
            return try {
                stream.use { input ->
                    // Reports progress only when the imported count changes.
                    val onCommitted = object : (ImportSummary) -> Unit {
                        var seen = 0
                        override fun invoke(snapshot: ImportSummary) {
                            if (snapshot.chatsImported != seen) {
                                seen = snapshot.chatsImported
                                progress(seen)
                            }
                        }
                    }
                    val writer = ChatImportWriter(store, encodeSources, onProgress = onCommitted, images = images, dryRun = dryRun)
                    val summary = ChatImport.run(input, writer, spillDir = spillDir)
                    if (dryRun) ChatImportUi.Confirm(summary) else ChatImportUi.Finished(summary)
                }
            } catch (_: NotAnExportException) {
                ChatImportUi.Failed(ChatImportUi.Failed.Reason.WRONG_FILE)
            } catch (_: Exception) {
                ChatImportUi.Failed(ChatImportUi.Failed.Reason.STOPPED)
            }
        }
    }
}
