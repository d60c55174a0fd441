/*
 * Lists the import flow's states as one sealed type, so a when over it can cover every case
 * without an else branch.
 */
package ai.galdator.app

import ai.galdator.chat.imports.ImportSummary

sealed interface ChatImportUi {
    data object Idle : ChatImportUi
    data class Checking(val file: ImportFile = ImportFile()) : ChatImportUi
    data class Confirm(val preview: ImportSummary, val file: ImportFile = ImportFile()) : ChatImportUi
    data class Importing(val read: Int, val total: Int) : ChatImportUi
    data class Finished(val summary: ImportSummary) : ChatImportUi
    data class Failed(val reason: Reason) : ChatImportUi {
        /**
         * A failure carries one of three fixed reasons rather than an exception or message text.
         */
        enum class Reason { WRONG_FILE, CANT_OPEN, STOPPED }
    }
}
