package ai.galdator.confidential

/** One measurement group: its identity, role and binding, the optional
 *  deployment and config-layer value, quote verification state, images,
 *  captions, audit link, recipe and the group-local egress findings.
 *  [quotePending] marks a group whose own quote verification has not
 *  finished yet. */
data class EnclaveGroup(
    val id: String,
    val role: String,
    val primary: Boolean,
    val binding: String,
    val deployment: String? = null,
    val mrConfig: String?,
    val quoteVerified: Boolean?,
    val images: List<ImageEntry>,
    val plaintextCaption: String? = null,
    val measurementCaption: String? = null,
    val configAuditURL: String? = null,
    val recipe: RecipeCard? = null,
    val egressFindings: List<NodeFinding> = emptyList(),
    val quotePending: Boolean = false,
) {
    /** Recipe for this group: the file SHA, the YAML link, the model layer
     *  verification and an optional audit URL. */
    data class RecipeCard(
        val fileSHA: String?,
        val yamlLink: RunLink?,
        val verification: ModelLayerVerification?,
        val auditURL: String? = null,
    )
}
