package ai.galdator.chat.imports

import java.io.File
import java.io.InputStream

/**
 * Reads a chat export: scans its top-level array, picks the [ChatImportSource] whose format the
 * first kept element has, and hands that source's events to the [ChatImportWriter].
 */
object ChatImport {
    /** The formats an export is tried against, in order. */
    private val sources: List<ChatImportSource> = listOf(NearChatImport)

    /**
     * Imports [input] through [writer] and returns its summary. Large string fields are spilled to
     * [spillDir] when one is given; the spill files are gone when this returns.
     *
     * @throws NotAnExportException when [input] is not an export of a known format.
     */
    suspend fun run(input: InputStream, writer: ChatImportWriter, spillDir: File? = null): ImportSummary =
        TopLevelArrayScanner(input, spillDir).use { scanner ->
            // Elements the scan could not keep before the first one it could.
            val overCap = ArrayList<ScannedElement>()
            var first: ScannedElement.Value? = null
            while (first == null) {
                val element = scanner.next() ?: break
                if (element is ScannedElement.Value) first = element else overCap.add(element)
            }
            if (first == null) {
                // An empty array holds no chats. Elements that none could keep still name their
                // format by their keys, and are each counted as skipped.
                if (overCap.isEmpty()) return ImportSummary()
                if (overCap.none { element -> sources.any { it.detect(element.keys) } }) {
                    throw NotAnExportException("no element of the array is in a known export format")
                }
                return writer.write(sequenceOf(ImportEvent.Skipped(overCap.size)))
            }
            val source = sources.firstOrNull { it.detect(first.keys) }
                ?: throw NotAnExportException("the array's first element is in no known export format")
            writer.write(source.parse(overCap, first, scanner))
        }
}
