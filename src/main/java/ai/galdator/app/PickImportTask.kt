package ai.galdator.app

import ai.galdator.chat.ChatRepository
import android.content.Context
import android.net.Uri
import java.io.FileNotFoundException
import java.io.InputStream

/** Opens the picked file; a missing stream is reported as not found. */
private fun openImportStream(context: Context, uri: Uri): InputStream =
    context.contentResolver.openInputStream(uri) ?: throw FileNotFoundException(uri.toString())

/** Runs the import check on a picked file. */
internal fun pickImport(
    state: AppState,
    repository: ChatRepository,
    importContext: Context,
    context: Context,
    uri: Uri,
) {
    // The stream is opened lazily through the lambda, so nothing is read until checkImport
    // asks; a null stream becomes FileNotFoundException.
    checkImport(
        state,
        repository,
        importContext,
        { openImportStream(context, uri) },
        ImportFileInfo.of(context.contentResolver, uri),
        ImportFileInfo.deleter(context, uri),
    )
}
