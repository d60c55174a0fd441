package ai.galdator.providers

object PlaceLabel {
    // the pre-filled label when adding a place: a name the user typed is
    // never overwritten (null); an empty or previously auto-filled label
    // fills from the chosen preset, else the host's friendly name, lowercased.
    fun proposed(currentName: String, lastAuto: String, presetName: String, host: String?): String? {
        val trimmed = currentName.trim()
        // Compared after trimming, so the last auto-fill with extra spaces around it still counts
        // as auto-filled and gets replaced.
        if (trimmed.isNotEmpty() && trimmed != lastAuto) return null
        if (presetName.isNotEmpty()) return presetName.lowercase()
        host?.let { return HostLabel.friendly(it).lowercase() }
        return null
    }
}
