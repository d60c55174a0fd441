package ai.galdator.confidential

/**
 * Whether the image counts as a recipe image.
 *
 * A local engine always does and a guest OS never does. Otherwise the image
 * digest must be named in the inner compose YAML; without a digest, the tag
 * must be one of the tag-pinned image refs there.
 */
fun isRecipeImage(
    digestFull: String?,
    tagRef: String? = null,
    isLocalEngine: Boolean,
    isGuestOS: Boolean,
    innerComposeYaml: String?,
): Boolean {
    if (isLocalEngine) return true
    if (isGuestOS) return false
    if (innerComposeYaml == null) return false

    // A non-empty digest decides alone; the tag is then never consulted.
    if (!digestFull.isNullOrEmpty()) {
        // Only the hex after an optional "sha256:" prefix is compared, ignoring case.
        val hex = digestFull.removePrefix("sha256:")
        return ProvenanceParsing.imageRefs(innerComposeYaml).any {
            it.digest.equals(hex, ignoreCase = true)
        }
    }

    if (!tagRef.isNullOrEmpty()) {
        return ProvenanceParsing.tagPinnedImageRefs(innerComposeYaml).contains(tagRef)
    }

    return false
}

fun <T> partitionRecipeRows(
    items: List<T>,
    handlesMessage: (T) -> Boolean,
): Pair<List<T>, List<T>>? {
    val recipe = items.filter(handlesMessage)
    // Null, not an empty pair, means no item matched.
    if (recipe.isEmpty()) return null
    return recipe to items.filterNot(handlesMessage)
}

/**
 * Critical ranks 0, ahead of high at 1; unknown severities sort last at 5.
 */
fun severityRank(severity: String): Int = when (severity) {
    "high" -> 1
    "critical" -> 0
    "medium" -> 2
    "low" -> 3
    "info" -> 4
    else -> 5
}

fun splitNodeFindings(findings: List<NodeFinding>): NodeFindingSplit {
    // The sort is stable, so equal ranks keep their input order.
    val sorted = findings.sortedWith(compareBy { severityRank(it.severity.lowercase()) })
    fun NodeFinding.isDeployedOn() = deployed.equals("on", ignoreCase = true)
    // Info findings go only to info, whatever their deployed value.
    fun NodeFinding.isInfo() = severity.equals("info", ignoreCase = true)
    return NodeFindingSplit(
        live = sorted.filter { it.isDeployedOn() && !it.isInfo() },
        latent = sorted.filter { !it.isDeployedOn() && !it.isInfo() },
        info = sorted.filter { it.isInfo() },
    )
}
