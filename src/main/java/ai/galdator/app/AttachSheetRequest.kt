package ai.galdator.app

/** What to show in the attach sheet: its buttons, notes and what to do with a tapped button. */
data class AttachSheetRequest(
    val buttons: List<String>,
    val fullNote: String?,
    val act: (String) -> Unit,
    val cantSee: String? = null,
    val chooseModel: () -> Unit = {},
)
