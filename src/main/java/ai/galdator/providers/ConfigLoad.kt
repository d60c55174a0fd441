package ai.galdator.providers

/** What [ConfigStore.load] found on disk. */
sealed interface ConfigLoad {
    /** A snapshot was read or migrated; [healed] when validation changed what was stored. */
    data class Ok(
        val snapshot: ConfigSnapshot,
        val healed: Boolean,
        val migrated: Boolean = false,
    ) : ConfigLoad

    /** The stored file could not be read; it was moved to [preservedAt] and nothing replaced it. */
    data class Quarantined(val preservedAt: String, val reason: String) : ConfigLoad

    /** Nothing stored yet. */
    data object Empty : ConfigLoad
}
