/*
 * Collects the audit URLs that bear on a model node. It starts from the given URLs. It adds
 * manifest audit URLs for running sources when the whole host counts or the chat path is
 * ambiguous. It adds manifest and image audit URLs for each hop of a resolved path.
 */
package ai.galdator.confidential

object ModelNodeAuditPath {

    fun onPath(
        urls: List<String>,
        chatPath: ChatPath.Result?,
        runningSources: List<DeployLog.Source>,
        audit: AuditIndex,
        wholeHost: Boolean = false,
    ): List<String> {
        val out = urls.toMutableList()
        if (wholeHost) {
            for (s in runningSources) {
                audit.manifestAuditURL(s.file, s.fileSha256)?.let { out.add(it) }
            }
        }
        when (chatPath) {
            is ChatPath.Result.Path -> {
                val hops = chatPath.hops
                // Deduplicates the hop sources so that each manifest is looked up once.
                for (src in hops.map { it.source }.toSet()) {
                    audit.manifestAuditURL(src.file, src.fileSha256)?.let { out.add(it) }
                }
                for (img in hops.mapNotNull { it.image }) {
                    audit.imageAuditURL(img.image, "sha256:${img.digest}")?.let { out.add(it) }
                }
                val pathServices = hops.map { it.service }.toSet()
                // Drops a ref only when it has an exposure, a LEAKS verdict and recipe scope, and
                // its services list names no service on the path; a null services list keeps it.
                out.retainAll { ref ->
                    val v = audit.exposure(ref) ?: return@retainAll true
                    val overlaps = audit.verdictClass(ref) != AuditVerdictClass.LEAKS ||
                        v.scopeKind != "recipe" ||
                        v.services?.any { it in pathServices } ?: true
                    overlaps
                }
            }
            is ChatPath.Result.Ambiguous -> {
                for (src in runningSources.toSet()) {
                    audit.manifestAuditURL(src.file, src.fileSha256)?.let { out.add(it) }
                }
            }
            null -> {}
        }
        // The same URL can come from several sources, so only its first occurrence is kept.
        return out.distinct()
    }
}
