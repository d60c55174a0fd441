package ai.galdator.confidential

import ai.galdator.providers.Provider

/** What the "try it" card offers, resolved against the configured near.ai
 *  provider and near.ai key presence. Pure. */
sealed class EncryptedModelCTA {
    data class SwitchToNearAI(val provider: Provider) : EncryptedModelCTA()
    /**
     * existing holds a near.ai provider that has no key, or null when none is configured.
     */
    data class AddNearAIKey(val existing: Provider?) : EncryptedModelCTA()

    /** Switch to [nearAI] when it exists and a key is present; otherwise
     *  offer adding a near.ai key. */
    companion object {
        /**
         * A key alone is not enough, because switching needs a provider to select.
         */
        fun resolve(nearAI: Provider?, hasKey: Boolean): EncryptedModelCTA =
            if (nearAI != null && hasKey) SwitchToNearAI(nearAI)
            else AddNearAIKey(nearAI)
    }

    /**
     * The when is exhaustive over the sealed subtypes, so a new subtype needs its own title and
     * detail.
     */
    val title: String
        get() = when (this) {
            is SwitchToNearAI -> "switch to an end-to-end encrypted model on near.ai"
            is AddNearAIKey -> "end-to-end encryption is available on near.ai"
        }

    val detail: String
        get() = when (this) {
            is SwitchToNearAI -> "near.ai runs these inside sealed hardware · uses your near.ai key"
            is AddNearAIKey -> "add a near.ai key and the same chats run inside sealed hardware"
        }

    /** Whether the tap opens the model picker; only the switch CTA does. */
    val opensPicker: Boolean
        get() = this is SwitchToNearAI
}
