package ai.galdator.app

import ai.galdator.confidential.ImageEntry
import ai.galdator.confidential.ModelLayerVerification
import ai.galdator.confidential.PlaintextExposure

/**
 * The Verify screen's image rows, as pure decisions.
 */
object ImageRowPresentation {
    /**
     * The row's capsule: "sees your message" for the guest OS and images with a plaintext role,
     * otherwise the capability's capsule, if any.
     */
    fun capsuleLabel(image: ImageEntry): String? =
        if (image.kind == ImageEntry.Kind.GUEST_OS || image.plaintextRole != null) {
            "sees your message"
        } else {
            // Without a plaintext role or guest-OS kind, a missing capability gives no capsule at
            // all.
            image.capability?.capsule
        }

    /** Whether the image handles the user's message: it has a plaintext role or runs locally. */
    fun handlesMessage(image: ImageEntry): Boolean =
        image.plaintextRole != null || image.kind == ImageEntry.Kind.LOCAL

    /** The exposure tier that sorts the list; null when the image has no capability. */
    fun tier(image: ImageEntry): Int? = when {
        // A guest OS or a plaintext role always gives tier 1, whatever the capability. An image
        // with both a role and a capability therefore sorts by the role.
        image.kind == ImageEntry.Kind.GUEST_OS || image.plaintextRole != null -> 1
        else -> when (image.capability) {
            PlaintextExposure.Capability.PROCESS_ACCESS -> 2
            PlaintextExposure.Capability.DEVICE_PRIVILEGE -> 3
            PlaintextExposure.Capability.LOG_ACCESS -> 4
            null -> null
        }
    }

    /** The explanatory note for the guest OS and for each plaintext role; null otherwise. */
    fun capNote(image: ImageEntry): String? = when {
        image.kind == ImageEntry.Kind.GUEST_OS ->
            "as the kernel it manages every container’s memory, so your plaintext is unavoidably " +
                "visible to it — intrinsic to any OS, which is why its image is measured into the quote."
        // Roles are checked only after GUEST_OS, so a guest OS that also has a role still gets the
        // kernel note.
        image.plaintextRole == PlaintextExposure.Role.E2EE_TERMINATOR ->
            "decrypts your request sealed to the model key."
        image.plaintextRole == PlaintextExposure.Role.MODEL_SERVER ->
            "runs the model over your plaintext tokens."
        else -> null
    }

    /** The egress naming the tier; empty for an unknown tier. */
    fun egress(tier: Int?): String = when (tier) {
        // These match the four values tier() returns. A null tier, or any other number, falls
        // through to an empty string.
        1 -> "plaintext egress"
        2 -> "process-access egress"
        3 -> "metrics egress"
        4 -> "log-forwarding egress"
        else -> ""
    }

    /** Inserts zero-width spaces so long image names can wrap after '/' and before '@'. */
    fun breakable(name: String): String = name.replace("/", "/\u200b").replace("@", "\u200b@")

    /**
     * The recipe's verdict; null when there is no verification. A verified recipe with tag-pinned
     * images says only the recipe file was verified.
     */
    fun recipeVerdict(verification: ModelLayerVerification?, tagPinnedCount: Int): String? =
        when (verification) {
            null -> null
            // Any tag-pinned count above zero narrows the claim to the recipe file alone.
            ModelLayerVerification.VERIFIED ->
                if (tagPinnedCount == 0) "verified on this device ✓" else "recipe file verified on this device ✓"
            ModelLayerVerification.HASH_MISMATCH ->
                "✗ does not match the action log — recipe unverified, do not trust"
            ModelLayerVerification.FETCH_FAILED ->
                "source unreachable — could not verify (transient)"
        }

    /**
     * The scope caption shown under a verified recipe when some of its images are pinned by tag
     * only; null otherwise.
     */
    fun recipeScopeCaption(
        verification: ModelLayerVerification?,
        images: List<ImageEntry>,
    ): String? {
        val tagPinned = images.filter { it.kind == ImageEntry.Kind.TAG_PINNED }
        if (verification != ModelLayerVerification.VERIFIED || tagPinned.isEmpty() || images.isEmpty()) return null
        // Only the last path segment is shown, so "a/b/app:1" appears as "app:1".
        val names = tagPinned.joinToString(", ") { it.name.substringAfterLast('/') }
        // For example, 5 images with 2 tag-pinned read "names 3 of 5 images by content digest — 2
        // (x, y) by tag only".
        val verified = images.size - tagPinned.size
        val possessive = if (tagPinned.size == 1) "its" else "their"
        val rowsRef = if (tagPinned.size == 1) "its row" else "their rows"
        return "names $verified of ${images.size} images by content digest — ${tagPinned.size} ($names) " +
            "by tag only: $possessive running bytes can change without changing the hash verified above. " +
            "see $rowsRef."
    }

    /** A tag-pinned image with neither capability nor plaintext role can be collapsed. */
    fun collapsible(image: ImageEntry): Boolean =
        image.kind == ImageEntry.Kind.TAG_PINNED && image.capability == null && image.plaintextRole == null
}
