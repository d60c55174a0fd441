package ai.galdator.providers

import java.util.UUID
import kotlinx.serialization.Serializable

/**
 * One model the user has pinned to a server — the unit of the user's model
 * library.
 *
 * Soft-delete ([unequippedAt]) keeps the entry around instead of removing it.
 * Capabilities and display name are stored with the entry.
 */
@Serializable
data class EquippedModel(
    val id: String = UUID.randomUUID().toString(),
    /** Id of the server this model belongs to. */
    val serverID: String,
    /** Upstream model id, e.g. `gpt-4o-mini`. */
    val modelID: String,
    /** Friendly name for UI; null when none was set. */
    val displayName: String? = null,
    /** Snapshot at equip time; null = unknown. */
    val capabilities: ModelCapabilities? = null,
    val addedAt: Long = System.currentTimeMillis(),
    val lastUsedAt: Long? = null,
    /** Soft-delete timestamp; null = currently equipped. */
    val unequippedAt: Long? = null
) {
    /**
     * Soft-deleted entries stay in the library but report false here; an entry counts as equipped
     * only while unequippedAt is null.
     */
    val isEquipped: Boolean get() = unequippedAt == null
}
