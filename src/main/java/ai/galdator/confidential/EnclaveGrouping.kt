/*
 * Assembles the per-enclave image rosters for one attestation, one group for the model enclave and
 * one for the gateway. groups() splits the manifest provenance into verified, third-party and
 * failed image refs and passes them to group(). group() turns the refs into ImageEntry rows using
 * the companion factories, then adds the in-enclave engine, tag-pinned and guest-OS rows. It also
 * attaches audit URLs, links and findings from the shared AuditIndex. When a plaintext exposure
 * analysis is present, group() also tags rows by role, sorts them by exposure band and builds a
 * recipe card. Entries are mutable and later passes read fields that earlier passes set, so the
 * pass order inside group() matters.
 */
package ai.galdator.confidential

// Buckets the attested images by which enclave measured them.
class EnclaveGrouping(
    val attestation: AttestationRecord?,
    val imageProvenance: ManifestProvenance?,
    val modelLayerManifest: String?,
    val modelLayerVerification: ModelLayerVerification?,
    val audit: AuditIndex = AuditIndex.shared,
    val actionLogBound: Boolean = true,
    val hardwarePending: Boolean = false,
) {
    /**
     * Recomputed on every access. groups() reads it once for the model group and passes null for
     * the gateway, so every exposure-dependent step in group() runs only for the model enclave.
     */
    val exposure: PlaintextExposure?
        get() = PlaintextExposure.analyze(modelLayerManifest, attestation?.gpuNodeComposeManifest)

    /**
     * Returns zero, one or two groups, with the model group always ahead of the gateway group when
     * both exist.
     */
    fun groups(): List<EnclaveGroup> {
        val (verified, thirdParty) = provenanceLists
        val failures = provenanceFailures
        // With no verified refs, no failures and no model compose hash there is nothing to show.
        // Third-party refs alone or a gateway hash alone produce no groups here.
        if (verified.isEmpty() && failures.isEmpty() && attestation?.gpuNodeComposeHash == null) return emptyList()

        // group() returns null for an empty group with no mr_config, and ?.let(::add) drops it
        // instead of adding a null.
        return buildList {
            group(host = "model", role = "model enclave", primary = true,
                mrConfig = attestation?.gpuNodeComposeHash,
                quoteVerified = attestation?.modelQuoteVerification?.isVerified,
                verified = verified, thirdParty = thirdParty, failures = failures,
                includeLocalEngine = true, exposure = exposure)?.let(::add)
            group(host = "gateway", role = "gateway enclave", primary = false,
                mrConfig = attestation?.composeHash,
                quoteVerified = attestation?.quoteVerification?.isVerified,
                verified = verified, thirdParty = thirdParty, failures = failures,
                includeLocalEngine = false, exposure = null)?.let(::add)
        }.map { group ->
            // While the hardware-pending flag is set, verified quotes are marked as pending.
            if (hardwarePending && group.quoteVerified == true) group.copy(quotePending = true)
            else group
        }
    }

    /**
     * Both provenance variants expose the same verified and thirdParty lists. Missing provenance
     * yields two empty lists rather than null.
     */
    val provenanceLists: Pair<List<ImageRef>, List<ImageRef>>
        get() = when (val provenance = imageProvenance) {
            is ManifestProvenance.AllVerified -> provenance.verified to provenance.thirdParty
            is ManifestProvenance.Incomplete -> provenance.verified to provenance.thirdParty
            null -> emptyList<ImageRef>() to emptyList()
        }

    /**
     * Only the Incomplete variant carries failures, so AllVerified and null both give an empty
     * list.
     */
    val provenanceFailures: List<ProvenanceFailure>
        get() = (imageProvenance as? ManifestProvenance.Incomplete)?.failures.orEmpty()

    /**
     * Reorders the arguments so the filters in group() can pass the ref last.
     */
    private fun groupBelongs(host: String, primary: Boolean, r: ImageRef): Boolean =
        belongs(r, host, primary)

    @Suppress("LongParameterList")
    fun group(
        host: String,
        role: String,
        primary: Boolean,
        mrConfig: String?,
        quoteVerified: Boolean?,
        verified: List<ImageRef>,
        thirdParty: List<ImageRef>,
        failures: List<ProvenanceFailure>,
        includeLocalEngine: Boolean,
        exposure: PlaintextExposure?,
    ): EnclaveGroup? {
        // Declared var because the exposure branch replaces it with a sorted copy.
        var images = mutableListOf<ImageEntry>()
        // The insertion order is failures, then the local engine, then verified, then third-party
        // refs; tag-pinned rows are appended later and the guest OS is prepended. The stable sort
        // below keeps this order within each band.
        images.addAll(failures.filter { groupBelongs(host, primary, it.ref) }.map(::unverifiedEntry))
        if (includeLocalEngine) localEngineEntry()?.let { images.add(it) }
        images.addAll(verified.filter { groupBelongs(host, primary, it) }.map(::registryEntry))
        images.addAll(thirdParty.filter { groupBelongs(host, primary, it) }.map(::thirdPartyEntry))

        // Hide the engine's FROM-chain base image from the node roster —
        // it's a build input, not something the node runs
        if (includeLocalEngine && images.any { it.kind == ImageEntry.Kind.LOCAL }) {
            // The base digest is compared as "sha256:" plus the bare digest, which is the same
            // form the factories use for digestFull. The LOCAL row itself is excluded from
            // removal.
            modelLayerManifest?.let(ProvenanceParsing::dockerfileBaseImage)?.let { base ->
                images.removeAll { it.kind != ImageEntry.Kind.LOCAL && it.digestFull == "sha256:${base.digest}" }
            }
        }

        // Tag-pinned images from the model-layer manifest get their own entries.
        if (exposure != null) {
            // Appended after the digest-based filtering, so tag-pinned rows (which have no digest)
            // are never removed by it.
            modelLayerManifest
                ?.let(ProvenanceParsing::tagPinnedImageRefs)
                ?.forEach { images.add(tagPinnedEntry(it)) }
        }

        // Attach each non-local image its audit URL, plus source and project links when the exposure is known
        for (i in images) {
            // The LOCAL row keeps the auditURL that localEngineEntry derived from its base image.
            if (i.kind == ImageEntry.Kind.LOCAL) continue
            // The first argument tells the audit index whether this is the exposure-analysed model
            // group.
            i.auditURL = audit.scopedImageAuditURL(exposure != null, i.name, i.digestFull)
            if (exposure != null) {
                i.digestFull?.let { digestFull ->
                    audit.imageSourceLink(image = i.name, digest = digestFull)
                        ?.let { i.links = i.links + RunLink(it.title, it.url) }
                }
                // Registry, unverified and guest-OS rows get no project pointer, and the guest OS
                // is not in the list yet at this point.
                if (i.kind == ImageEntry.Kind.THIRD_PARTY || i.kind == ImageEntry.Kind.TAG_PINNED) {
                    audit.projectPointer(image = i.name)
                        ?.let { i.projectPointer = ProjectLink(it.name, it.repo, it.status, it.url) }
                }
            }
        }

        // Tag every node with its plaintext role, then sort by exposure band.
        // The sort is stable, so the insertion order survives within each band.
        if (exposure != null) {
            // Roles come from the exposure analysis by image name. A name it does not recognise
            // leaves the role null.
            images.forEach { it.plaintextRole = exposure.role(it.name) }
            // The model node runs the engine — show it whether the manifest names the image or not.
            if (exposure.touchers.any { it.role == PlaintextExposure.Role.MODEL_SERVER } &&
                images.none { it.plaintextRole == PlaintextExposure.Role.MODEL_SERVER }
            ) {
                // Fallback when the analysis knows of a model server but no row carries that role.
                // Only the first LOCAL row gets the role, and if there is no LOCAL row nothing
                // changes.
                images.firstOrNull { it.kind == ImageEntry.Kind.LOCAL }?.plaintextRole = PlaintextExposure.Role.MODEL_SERVER
            }
            // A capability is looked up only for rows without a role, so band() sees a role or a
            // capability but never relies on both.
            images.forEach { if (it.plaintextRole == null) it.capability = exposure.capability(it.name) }
            // For example, rows [registry without capability, unverified, model server] have bands
            // 6, 0 and 2, so they sort to unverified, model server, registry.
            images = images.sortedBy { band(it) }.toMutableList()
            // Measured config lines for each plaintext-touching node
            modelLayerManifest?.let { manifest ->
                for (image in images) {
                    // Rows without a plaintext role get no config lines and keep their defaults.
                    val role = image.plaintextRole ?: continue
                    // Only the model-server row gets the compose-file deep link as the source for
                    // its config lines.
                    val sourceLink = if (role == PlaintextExposure.Role.MODEL_SERVER) modelComposeYamlLink() else null
                    // A null from forRole becomes an empty list rather than leaving stale lines.
                    image.configLines = MeasuredConfig.forRole(role, manifest, sourceLink)?.lines.orEmpty()
                }
            }
        }

        // The guest OS isn't found in the compose but its os_image_hash is measured by the quote
        if (host == "model") {
            // An empty or missing hash adds no row. Inserting at index 0 after the sort puts the
            // guest OS first regardless of band.
            attestation?.modelOSImageHash?.takeIf { it.isNotEmpty() }?.let {
                images.add(0, guestOSEntry(it))
            }
        }

        // Audit link with its verdict label for nodes without a plaintext role, capability or guest-OS kind.
        for (i in images) {
            // In the gateway group no row has a role or capability, so every row with an audit URL
            // gets this link.
            if (i.plaintextRole != null || i.capability != null || i.kind == ImageEntry.Kind.GUEST_OS) continue
            val url = i.auditURL ?: continue
            // An unknown verdict still yields a plain "audit" link.
            val verdict = audit.verdictClass(url)
            val tag = if (verdict != null) "audit · ${verdict.label}" else "audit"
            i.links = i.links + RunLink(tag, url)
        }

        // null is returned only when there are no rows and no mr_config; groups() then drops the
        // group.
        if (images.isEmpty() && mrConfig == null) return null

        // The caption is built from the GPU node's compose manifest, and only for the
        // exposure-analysed group.
        val allowedEnvs = if (exposure != null) {
            attestation?.gpuNodeComposeManifest?.let { MeasuredConfig.allowedEnvsCaption(it) }
        } else {
            null
        }

        // The measured-config audit page is only linked when the quote is verified.
        val measuredAuditURL = if (mrConfig != null && quoteVerified == true) {
            // A quote that is unverified or unknown (null) gets no link even when mr_config is
            // present.
            audit.measuredAuditURL(mrConfig)
        } else {
            null
        }

        // Only the exposure-analysed group gets a recipe card; otherwise recipe stays null and the
        // recipe source below is skipped.
        val recipe: EnclaveGroup.RecipeCard? = if (exposure != null) {
            // Mark the images that make up the recipe.
            images.forEach { i ->
                val runName = if (i.kind == ImageEntry.Kind.TAG_PINNED) {
                    // Tag-pinned rows are matched by "name:tag", or by the bare name when the tag
                    // is missing. Other rows pass a null tag reference and are matched by digest
                    // and kind.
                    i.tag?.let { "${i.name}:$it" } ?: i.name
                } else {
                    null
                }
                // Every row gets isRecipe set, overwriting any earlier value.
                i.isRecipe = isRecipeImage(
                    digestFull = i.digestFull,
                    tagRef = runName,
                    isLocalEngine = i.kind == ImageEntry.Kind.LOCAL,
                    isGuestOS = i.kind == ImageEntry.Kind.GUEST_OS,
                    innerComposeYaml = modelLayerManifest,
                )
            }
            val modelFileHash = attestation?.modelFileHash
            val composeYamlLink = modelComposeYamlLink()

            // Manifest audit page, only for a verified model layer
            val manifestAuditURL = attestation?.let {
                val path = it.modelComposePath
                val hash = it.modelFileHash
                // All three conditions are required; a model layer that is not VERIFIED, a missing
                // path or a missing hash each yields no manifest audit URL.
                if (modelLayerVerification == ModelLayerVerification.VERIFIED && path != null && hash != null) {
                    audit.manifestAuditURL(path = path, fileSha256 = hash)
                } else {
                    null
                }
            }

            EnclaveGroup.RecipeCard(
                fileSHA = modelFileHash,
                yamlLink = composeYamlLink,
                verification = modelLayerVerification,
                auditURL = manifestAuditURL,
            )
        } else {
            null
        }

        // Audit findings for every page the group links to
        val nodeFindings = mutableListOf<NodeFinding>()
        if (exposure != null) {
            // Sources are gathered in roster order, then the recipe, then the deployment config,
            // and this fixes the order of the findings.
            val sources = mutableListOf<Pair<String, String>>() // audit URL to its label
            for (i in images) {
                val url = i.auditURL ?: continue
                if (i.kind == ImageEntry.Kind.GUEST_OS) { sources += url to "guest OS"; continue }
                // Falls back to the full name when the split leaves no non-empty piece.
                val short = i.name.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: i.name
                // The suffix is a space, "@" and the first eight characters of whatever
                // AuditIndex.bareDigest returns. Rows with no digest, such as tag-pinned ones, get
                // no suffix.
                val digestSuffix = i.digestFull?.let { " @${AuditIndex.bareDigest(it).take(8)}" } ?: ""
                sources += url to "$short$digestSuffix"
            }
            recipe?.auditURL?.let { sources += it to "recipe" }
            measuredAuditURL?.let { sources += it to "deployment config" }

            // Each audit page is read once.
            val seen = HashSet<String>()
            for ((url, role) in sources) {
                // URLs that do not map to an audit page path contribute no findings.
                val path = AuditIndex.pagePath(url) ?: continue
                // When two sources share a page, only the first one's label is used and its
                // findings are not duplicated.
                if (!seen.add(path)) continue
                for (f in audit.findings(url)) {
                    // The finding id is keyed by page path and anchor, while its URL keeps the
                    // full source URL with the anchor appended.
                    nodeFindings += NodeFinding(
                        id = "$path#${f.anchor}", severity = f.severity, deployed = f.deployed,
                        qualifier = f.qualifier, title = f.title, source = role,
                        url = "$url#${f.anchor}",
                    )
                }
            }
        }

        // Only the primary (model) group carries the deployment caption.
        val deploymentCaption = if (primary) attestation?.deploymentCaption(actionLogBound) else null
        val groupCaption = exposure?.groupCaption

        return EnclaveGroup(
            id = role,
            role = role,
            primary = primary,
            binding = "the hardware seals a fingerprint (mr_config) of this enclave's compose file into its quote — proof it booted exactly the images below, and the operator can't swap in anything else without changing that fingerprint.",
            deployment = deploymentCaption,
            mrConfig = mrConfig,
            quoteVerified = quoteVerified,
            images = images,
            plaintextCaption = groupCaption,
            measurementCaption = allowedEnvs,
            configAuditURL = measuredAuditURL,
            recipe = recipe,
            egressFindings = nodeFindings,
        )
    }

    // The model enclave's compose file: deep link into the attested commit.
    fun modelComposeYamlLink(): RunLink? {
        // Both the compose path and the commit are required. The link title shows only the first
        // seven characters of the commit.
        val composePath = attestation?.modelComposePath ?: return null
        val commit = attestation?.modelComposeCommit ?: return null
        return RunLink(
            title = "yaml @ ${commit.take(7)}",
            url = "https://github.com/nearai/cvm-compose-files/blob/$commit/$composePath",
        )
    }

    /**
     * Returns null unless the attestation has a compose path and a commit and the model-layer
     * manifest contains an in-enclave engine build.
     */
    fun localEngineEntry(): ImageEntry? {
        val composePath = attestation?.modelComposePath ?: return null
        val commit = attestation?.modelComposeCommit ?: return null
        val compose = modelLayerManifest?.takeIf(ProvenanceParsing::hasInEnclaveEngineBuild) ?: return null
        val base = ProvenanceParsing.dockerfileBaseImage(compose)
        // The name comes from the Dockerfile base image when one is found, otherwise from the
        // compose path.
        val name = base?.image ?: composePath.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: composePath

        val yamlURL = "https://github.com/nearai/cvm-compose-files/blob/$commit/$composePath"
        // The label is the compose tag followed by the seven-character commit prefix, or the
        // prefix alone when there is no tag.
        val commitLabel = attestation?.modelComposeTag?.let { "$it" + commit.take(7) } ?: commit.take(7)
        val links = mutableListOf<RunLink>()
        // The source link, when found, comes first and the patch link always comes last.
        base?.let { audit.imageSourceLink(it.image, it.digest) }
            ?.let { links += RunLink(it.title, it.url) }
        links += RunLink("$commitLabel · patch", yamlURL)
        // Without a base image the row has no audit URL; group() also skips LOCAL rows when it
        // assigns audit URLs, so such a row gets no audit link.
        val auditURL = base?.let { audit.imageAuditURL(it.image, it.digest) }
        return ImageEntry(
            id = "local·$name",
            name = name,
            kind = ImageEntry.Kind.LOCAL,
            digest = null,
            note = if (base != null) {
                "the running engine — this base image built in-enclave with the compose's visible patch (the yaml above). No registry digest of its own; its source is the base at the pinned commit plus that patch."
            } else {
                "built in-enclave from the attested compose (pinned base + visible patch) — no registry digest."
            },
            links = links,
            auditURL = auditURL,
        )
    }

    // Entry for the guest OS image, measured into the quote as os_image_hash.
    fun guestOSEntry(osHash: String): ImageEntry =
        ImageEntry(
            id = "${osHash.take(8)}",
            name = "nearai/private-ml-sdk",
            kind = ImageEntry.Kind.GUEST_OS,
            digest = "os_image sha256:${osHash.take(12)}",
            digestFull = "sha256:$osHash",
            note = "the confidential-VM guest image (kernel + rootfs) this enclave boots on — near.ai’s private-ml-sdk build, measured into the quote as os_image_hash.",
            auditURL = audit.osAuditURL(osHash),
        )

    companion object {
        // Refs that list hosts go only to those hosts; refs with no hosts go only to the primary
        // group. For example, hosts ["gateway"] go to the gateway, while an empty list goes to the
        // model group.
        fun belongs(r: ImageRef, host: String, primary: Boolean): Boolean =
            host in r.hosts || (r.hosts.isEmpty() && primary)

        // Lower bands sort first, from 0 (unverified, regardless of role) through 1 and 2 for
        // plaintext roles, then capabilities 3 to 5, with 6 for rows that have neither.
        fun band(e: ImageEntry): Int {
            if (e.kind == ImageEntry.Kind.UNVERIFIED) return 0
            when (e.plaintextRole) {
                PlaintextExposure.Role.E2EE_TERMINATOR -> return 1
                PlaintextExposure.Role.MODEL_SERVER -> return 2
                null -> Unit
            }
            return when (e.capability) {
                PlaintextExposure.Capability.PROCESS_ACCESS -> 3
                PlaintextExposure.Capability.DEVICE_PRIVILEGE -> 4
                PlaintextExposure.Capability.LOG_ACCESS -> 5
                null -> 6
            }
        }

        // The ref's digest is treated as bare hex: "sha256:" is prepended, and the short form
        // keeps 12 characters.
        fun registryEntry(r: ImageRef): ImageEntry {
            val links = mutableListOf<RunLink>()
            val repo = r.sourceRepo
            val commit = r.sourceCommit
            if (repo != null && commit != null) {
                // Strips the git ref prefixes so that, for example, "refs/tags/v1" becomes "v1" in
                // the title.
                val ref = r.sourceRef?.replace("refs/tags/", "")?.replace("refs/heads/", "")
                val title = ref?.let { "$it" + commit.take(7) } ?: commit.take(7)
                links += RunLink(title, "$repo/tree/$commit")
            }
            // The Sigstore search link is added for every registry row and always comes after the
            // source link.
            links += RunLink("sigstore", "https://search.sigstore.dev/?hash=${r.digest}")
            return ImageEntry(
                id = "${r.image}${r.digest.take(8)}",
                name = r.image,
                kind = ImageEntry.Kind.REGISTRY,
                digest = "sha256:${r.digest.take(12)}",
                digestFull = "sha256:${r.digest}",
                note = null,
                links = links,
            )
        }

        // A node whose provenance couldn't be traced.
        fun unverifiedEntry(f: ProvenanceFailure): ImageEntry {
            // A generic reason is used when the failure carries none.
            val reason = f.reason.failureReason ?: "could not be traced to a published near.ai build"
            val links = mutableListOf(
                RunLink("sigstore", "https://search.sigstore.dev/?hash=${f.ref.digest}")
            )
            // Inserting at index i places the GitHub attestation API links in repo order ahead of
            // the Sigstore link, which ends up last.
            ProvenanceParsing.githubRepos(f.ref.image).forEachIndexed { i, repo ->
                links.add(
                    i,
                    RunLink(
                        title = "attestation api · $repo",
                        url = "https://api.github.com/repos/$repo/attestations/sha256:${f.ref.digest}",
                    ),
                )
            }
            return ImageEntry(
                id = "${f.ref.image}${f.ref.digest.take(8)}",
                name = f.ref.image,
                kind = ImageEntry.Kind.UNVERIFIED,
                digest = "sha256:${f.ref.digest.take(12)}",
                digestFull = "sha256:${f.ref.digest}",
                note = "couldn’t verify: $reason.",
                links = links,
            )
        }

        // Third-party rows start with no links; group() may add a source link and a project
        // pointer later.
        fun thirdPartyEntry(r: ImageRef): ImageEntry =
            ImageEntry(
                id = "${r.image}${r.digest.take(8)}",
                name = r.image,
                kind = ImageEntry.Kind.THIRD_PARTY,
                digest = "sha256:${r.digest.take(12)}",
                digestFull = "sha256:${r.digest}",
                note = "digest-pinned by the attested manifest — no first-party build attestation.",
            )

        // Splits the ref at its last colon only when the text after that colon has no "/". For
        // example, "app:1.2" gives ("app", "1.2"), "host:5000/app" keeps the whole ref with a null
        // tag, and "host:5000/app:1.2" gives ("host:5000/app", "1.2").
        fun tagPinnedEntry(ref: String): ImageEntry {
            val (image, tag) = run {
                val i = ref.lastIndexOf(':')
                if (i >= 0 && !ref.substring(i + 1).contains('/')) {
                    ref.substring(0, i) to ref.substring(i + 1)
                } else {
                    ref to null
                }
            }
            // The id is the full ref as written, because tag-pinned rows have no digest to key on.
            return ImageEntry(
                id = ref,
                name = image,
                kind = ImageEntry.Kind.TAG_PINNED,
                tag = tag,
                note = "the action log pins this image’s tag, not its contents — the registry can serve different bytes under the same tag, so what’s actually running can drift with no trace in this attestation chain. not verifiable on this device.",
            )
        }
    }
}
