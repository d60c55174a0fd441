package ai.galdator.confidential

/** Result of the launcher index check. */
sealed interface LauncherIndex {
    /** Found via the index, with the index digest. */
    data class ViaIndex(val indexDigest: String) : LauncherIndex

    /** Not found in the index. */
    data object NotFound : LauncherIndex

    /** Still being checked. */
    data object Checking : LauncherIndex

    /** Not checked at all. */
    data object NotChecked : LauncherIndex
}
