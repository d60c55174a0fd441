package ai.galdator.chat.imports

/** One export format that [ChatImport] can read. */
interface ChatImportSource {
    /** Prefixes the ids of the threads this source imports. */
    val prefix: String

    /** Whether an export whose first element has these top-level keys is in this format. */
    fun detect(firstElementKeys: Set<String>): Boolean

    /**
     * The chats of the export: [overCap] are the elements the scan could not keep before [first],
     * the first kept element; [rest] yields the elements after it.
     */
    fun parse(
        overCap: List<ScannedElement>,
        first: ScannedElement.Value,
        rest: TopLevelArrayScanner,
    ): Sequence<ImportEvent>
}
