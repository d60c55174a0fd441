package ai.galdator.app

/** The kind of back preview being shown (NONE for no preview). */
enum class BackPreview { NONE, CHAT, SHEET, PAGE, CHILD }
