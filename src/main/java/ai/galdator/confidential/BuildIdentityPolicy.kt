package ai.galdator.confidential

/**
 * One trusted organization whose build provenance identities the app accepts.
 *
 * [organizationURL] is the organization prefix of the identity URI. An identity must have the form
 * `ORG/REPO/.github/workflows/...`; comparisons are exact and case-sensitive.
 */
data class BuildIdentityPolicy(val organizationURL: String) {

    /** The canonical `ORG/REPO` this policy maps [identity] to, or null if it doesn't match. */
    fun repository(identity: String): String? {
        val prefix = "$organizationURL/"
        if (!identity.startsWith(prefix)) return null
        val rel = identity.removePrefix(prefix)
        // Uses the first workflows marker, so everything before it must be exactly one segment.
        val marker = rel.indexOf("/.github/workflows/")
        if (marker < 0) return null
        val repo = rel.substring(0, marker)
        // "a/b/.github/workflows/x" yields "a/b" and is rejected; so is an empty repo.
        if (repo.isEmpty() || repo.contains('/')) return null
        return "$prefix$repo"
    }

    companion object {
        /** The organizations the app trusts. */
        val nearAI: List<BuildIdentityPolicy> = listOf(
            BuildIdentityPolicy(organizationURL = "https://github.com/nearai"),
        )
    }
}
