package ai.galdator.confidential

/**
 * One entry in the chain of custody: an image, how it is pinned or attested
 * ([Kind]), and the detail shown for it.
 */
data class ImageEntry(
    val id: String,
    val name: String,
    val kind: Kind,
    var digest: String? = null,
    var digestFull: String? = null,
    var tag: String? = null,
    var note: String? = null,
    var links: List<RunLink> = emptyList(),
    /** Plaintext exposure this image declares. Null when the image doesn't declare a role. */
    var plaintextRole: PlaintextExposure.Role? = null,
    /** The classifier's structural read of this image. Null when none is set. */
    var capability: PlaintextExposure.Capability? = null,
    /** Where this image's audit lives. Null = unbound. */
    var auditURL: String? = null,
    /** What this image's code pins, linking to that project's entry. Null = pins
     *  nothing named. */
    var projectPointer: ProjectLink? = null,
    /** The code-relevant subset of this image's measured config. Empty until filled in. */
    var configLines: List<MeasuredConfig.Line> = emptyList(),
    /** Marks the image as a recipe. */
    var isRecipe: Boolean = false,
) {
    /**
     * Each kind pairs with a fixed label; the label is display text only.
     */
    enum class Kind(val label: String) {
        REGISTRY("registry image"),
        LOCAL("built in-enclave"),
        /**
         * Its label says "digest-pinned", which sets it apart from TAG_PINNED, whose tag can move
         * to other content.
         */
        THIRD_PARTY("third-party · digest-pinned"),
        UNVERIFIED("unverified"),
        /** The guest OS itself. */
        GUEST_OS("guest OS"),
        /** A registry image pinned only by a mutable tag, so it can drift. */
        TAG_PINNED("pinned by tag · can drift"),
    }
}
