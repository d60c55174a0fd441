package ai.galdator.confidential

/**
 * The audit verdict vocabulary. [fromRaw] returns null for raw values this build doesn't know.
 */
enum class AuditVerdictClass(
    val rawValue: String,
    val label: String,
) {
    PRIVATE_REVIEW("private", "private"),
    LEAKS("leaks", "leaks"),
    COMPROMISABLE("compromisable", "compromisable"),
    QUALIFIED_PASS("qualified-pass", "qualified pass"),
    INCONCLUSIVE("inconclusive", "inconclusive");

    companion object {
        /**
         * The match on rawValue is exact and case-sensitive, so "Leaks" or "qualified pass" gives
         * null.
         */
        fun fromRaw(raw: String): AuditVerdictClass? = entries.firstOrNull { it.rawValue == raw }
    }
}
