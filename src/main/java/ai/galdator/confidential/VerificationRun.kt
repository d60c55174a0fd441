package ai.galdator.confidential

// The verification run: each attestation fact turned into a section of checked steps, with a
// plain-English "why" and a docs link. A section yields null when there is nothing to show for it.
private const val DOC_BASE = "https://docs.near.ai/cloud/verification"

/**
 * One section of the verification run: a checked fact, why it matters, where near.ai documents
 * it ([isBeyondDocs] when galdator adds it), its rolled-up [result] and the [steps] behind it.
 */
data class VerificationSection(
    val id: String,
    val title: String,
    val isBeyondDocs: Boolean,
    val why: String,
    val docsUrl: String,
    val result: SectionResult,
    val steps: List<RunStep>,
)

private const val TLS_WHY =
    "checks that the model node's own tls certificate is the one its attestation binds. " +
    "galdator checks this on a separate connection; your chat goes through near.ai's " +
    "gateway, sealed end-to-end to the model's key."

/**
 * Sections appear in this order; a null section is dropped rather than shown as empty.
 */
fun AttestationSummary.getVerificationRun(): List<VerificationSection> = listOfNotNull(
    getModelSection(), getGatewaySection(), getTlsSection(),
    getChatSection(), getProvenanceSection(),
)

/** Overall result of the whole run. */
val AttestationSummary.runResult: SectionResult get() {
    // This rebuilds the whole run on each call, so the result always reflects the current summary
    // state.
    val r = getVerificationRun().map { it.result }
    // Precedence is FAILED over RUNNING over FLAGGED. One failed section fails the run even while
    // others are still running.
    return when {
        SectionResult.FAILED in r -> SectionResult.FAILED
        SectionResult.RUNNING in r -> SectionResult.RUNNING
        SectionResult.FLAGGED in r -> SectionResult.FLAGGED
        // With no sections at all the run counts as still running, never as passed.
        r.isEmpty() -> SectionResult.RUNNING
        else -> SectionResult.PASSED
    }
}

/**
 * FAIL wins over everything. A RUNNING step outranks FLAG, but a PENDING step ranks below FLAG, so
 * a flagged step plus a pending one gives FLAGGED.
 */
private fun rollup(steps: List<RunStep>) = when {
    steps.any { it.status == RunStepStatus.FAIL } -> SectionResult.FAILED
    steps.any { it.status == RunStepStatus.RUNNING } -> SectionResult.RUNNING
    // any flagged step → flagged (neutral), not passed
    steps.any { it.status == RunStepStatus.FLAG } -> SectionResult.FLAGGED
    steps.any { it.status == RunStepStatus.PENDING } -> SectionResult.RUNNING
    else -> SectionResult.PASSED
}

private fun AttestationSummary.getModelSection(): VerificationSection? {
    // Without an attestation the section is omitted, even if a GPU result is already known.
    if (attestation == null) return null
    val steps = mutableListOf<RunStep>()
    // GPU attestation result, when known.
    nrasState?.let { s ->
        steps += RunStep(
            "GPU check",
            nrasDetail,
            when (s) {
                StepState.DONE -> RunStepStatus.PASS
                StepState.STUCK -> RunStepStatus.FAIL
                // UNCHECKED is flagged rather than failed. Any other state shows as RUNNING, not
                // PENDING, so it outranks a flagged step in the rollup.
                StepState.UNCHECKED -> RunStepStatus.FLAG
                else -> RunStepStatus.RUNNING
            },
        )
    }
    // Intel TDX quote verified with dcap-qvl; falls back to the gateway's result when the
    // model's own is absent.
    dcapVerification?.let { d ->
        val s = d.model ?: d.gateway
        // If neither the model's nor the gateway's result exists yet, the step stays pending.
        when (s) {
            is DcapVerification.Verified -> steps += when (s.tcbStatus) {
                // Any verified TCB status passes. Only the detail text differs when the platform
                // is not up to date.
                DcapTcbStatus.UP_TO_DATE -> RunStep(
                    "hardware quote",
                    "dcap-qvl verifies the TDX quote → `UpToDate`",
                    RunStepStatus.PASS,
                )
                else -> RunStep(
                    "hardware quote",
                    "dcap-qvl → `${s.tcbStatus.rawValue}` (genuine hardware, behind on Intel platform updates)",
                    RunStepStatus.PASS,
                )
            }
            is DcapVerification.Failed -> steps += RunStep(
                "hardware quote", s.reason, RunStepStatus.FAIL,
            )
            is DcapVerification.Unchecked -> steps += RunStep(
                "hardware quote", s.reason, RunStepStatus.FLAG,
            )
            null -> steps += RunStep(
                "hardware quote", "verifying with Intel dcap-qvl…", RunStepStatus.PENDING,
            )
        }
    } ?: run {
        // Runs only when there is no DCAP result at all, because the branch above always yields a
        // non-null Unit.
        steps += RunStep(
            "hardware quote", "verifying with Intel dcap-qvl…", RunStepStatus.PENDING,
        )
    }
    // report_data must bind the encryption key and nonce.
    e2eeKeyBound?.let { p ->
        steps += RunStep(
            label = "key + freshness",
            detail = if (p) "`report_data` binds the encryption key + nonce" else "encryption key not bound to the quote",
            status = if (p) RunStepStatus.PASS else RunStepStatus.FAIL,
        )
    }
    // mr_config must equal the hash of the compose file.
    codeIdentityValid?.let { p ->
        steps += RunStep(
            "code identity",
            if (p) "`mr_config` == `sha256(compose)`" else codeIdentityDetail,
            if (p) RunStepStatus.PASS else RunStepStatus.FAIL,
        )
    }
    if (steps.isEmpty()) return null
    return VerificationSection(
        "model", "verify model", isBeyondDocs = false,
        why = "proves the AI model runs inside sealed hardware — so its operator can’t swap in a version that logs your chats.",
        docsUrl = "$DOC_BASE/model", result = rollup(steps), steps = steps,
    )
}

private fun AttestationSummary.getGatewaySection(): VerificationSection? {
    val att = attestation ?: return null
    // A gateway section needs both a non-empty quote and a signing address. Otherwise there is
    // nothing to bind.
    if (att.intelQuote.isEmpty() || att.signingAddress == null) return null
    val steps = mutableListOf<RunStep>()
    // The gateway's own quote, checked on its own.
    dcapVerification?.gateway?.let { g ->
        when (g) {
            is DcapVerification.Verified -> steps += when (g.tcbStatus) {
                DcapTcbStatus.UP_TO_DATE -> RunStep("hardware quote", "dcap-qvl → `UpToDate`", RunStepStatus.PASS)
                else -> RunStep("hardware quote", "dcap-qvl → `${g.tcbStatus.rawValue}` (genuine, behind on patches)", RunStepStatus.PASS)
            }
            is DcapVerification.Failed -> steps += RunStep("hardware quote", g.reason, RunStepStatus.FAIL)
            is DcapVerification.Unchecked -> steps += RunStep("hardware quote", g.reason, RunStepStatus.FLAG)
        }
    } ?: run {
        // Also reached when a DCAP result exists but has no gateway entry.
        steps += RunStep("hardware quote", "verifying with Intel dcap-qvl…", RunStepStatus.PENDING)
    }
    keyBoundToHardware?.let { p ->
        steps += RunStep(
            "key + freshness",
            if (p) "`report_data` binds the signing address + nonce" else "signing address not in `report_data`",
            if (p) RunStepStatus.PASS else RunStepStatus.FAIL,
        )
    }
    if (steps.isEmpty()) return null
    return VerificationSection(
        "gateway", "verify gateway", isBeyondDocs = false,
        why = "proves the entry point routing your request is itself sealed hardware, not a server that could snoop before handing off.",
        docsUrl = "$DOC_BASE/gateway", result = rollup(steps), steps = steps,
    )
}

private fun tlsSection(result: SectionResult, steps: List<RunStep>) = VerificationSection(
    id = "tls", title = "verify tls attestation", isBeyondDocs = false,
    why = TLS_WHY, docsUrl = "$DOC_BASE/tls", result = result, steps = steps,
)

private fun AttestationSummary.getTlsSection(): VerificationSection? = when (val t = tlsAttestation) {
    // The check is still in flight — shown as a pending step.
    null -> tlsSection(SectionResult.RUNNING, listOf(
        RunStep("checking", "checking the model node's certificate…", RunStepStatus.PENDING)))
    // NotPerformed drops the section entirely, while null (still in flight) shows a pending step.
    TlsAttestation.NotPerformed -> null // check not performed — omit the section
    TlsAttestation.Verified -> tlsSection(SectionResult.PASSED, listOf(
        RunStep("cert bound to hardware", "`report_data[0:32]` == `sha256(address ‖ tls fingerprint)`", RunStepStatus.PASS),
        RunStep("live cert matches", "live `SPKI` hash == attested fingerprint", RunStepStatus.PASS)))
    is TlsAttestation.Failed -> tlsSection(SectionResult.FAILED, listOf(
        RunStep("model node certificate", t.reason, RunStepStatus.FAIL)))
    is TlsAttestation.Inconclusive -> {
        // A failure inside galdator itself is shown as-is; any other reason is marked incomplete.
        tlsSection(SectionResult.FLAGGED, listOf(
            RunStep("model node certificate", if (t.reason == "this check failed inside galdator, so it proves nothing.")
                t.reason else "${t.reason} — could not complete", RunStepStatus.FLAG)))
    }
}

private fun AttestationSummary.getChatSection(): VerificationSection? {
    val s = responseSigState ?: return null
    val steps = when (s) {
        // On success, stored evidence replaces the generic signature text when present.
        StepState.DONE -> listOf(
            RunStep("request + response hash", "`sha256` of what was sent/received matches the signed value", RunStepStatus.PASS),
            RunStep("signature", responseSigEvidence ?: "`ecrecover(sig)` == attested signer", RunStepStatus.PASS),
        )
        // A failed chat signature alone makes this section FAILED.
        StepState.STUCK -> listOf(RunStep("signature", responseSigDetail, RunStepStatus.FAIL))
        // An unchecked signature is flagged and does not fail the section.
        StepState.UNCHECKED -> listOf(RunStep("signature", responseSigDetail, RunStepStatus.FLAG))
        else -> listOf(RunStep("signature", "waiting for a signed response…", RunStepStatus.PENDING))
    }
    return VerificationSection(
        "chat", "verify chat", isBeyondDocs = false,
        why = "proves each answer came from the verified model, unaltered — signed by a key only the enclave holds.",
        docsUrl = "$DOC_BASE/chat", result = rollup(steps), steps = steps,
    )
}

/** Beyond near.ai's docs — image provenance, with a row per traced image and the
 *  inference engine's compose recipe. */
private fun AttestationSummary.getProvenanceSection(): VerificationSection? {
    // A section appears only once a provenance state exists.
    val s = provenanceState ?: return null
    val steps = when (s) {
        // Summary row, then each traced image with a source repo (sorted by host, then name),
        // then the inference engine row.
        StepState.DONE -> buildList {
            // Image rows are added only for AllVerified. Images without a source repo are skipped,
            // and other provenance results show just the summary row.
            add(RunStep(
                "image provenance",
                provenanceEvidence ?: "images trace to github.com/nearai ✓",
                RunStepStatus.PASS,
            ))
            (imageProvenance as? ManifestProvenance.AllVerified)?.verified
                ?.sortedWith(compareBy({ hostTag(it) }, { it.image }))
                ?.forEach { if (it.sourceRepo != null) add(imageStep(it)) }
            engineStep?.let(::add)
        }
        StepState.STUCK -> listOf(RunStep("image provenance", provenanceDetail, RunStepStatus.FAIL))
        StepState.UNCHECKED -> listOf(RunStep("image provenance", provenanceDetail, RunStepStatus.FLAG))
        else -> listOf(RunStep("image provenance", "checking Sigstore / Rekor…", RunStepStatus.PENDING))
    }
    return VerificationSection(
        "provenance", "verify provenance", isBeyondDocs = true,
        why = "proves the running images were built from near.ai’s public source, not modified in secret. (beyond near.ai’s docs — galdator adds this.)",
        docsUrl = "https://search.sigstore.dev", result = rollup(steps), steps = steps,
    )
}

/**
 * The row for one traced image:
 * `[runs on <hosts> · ]sha256:<12>…[ · <tag>][ @ <sha7>] → <repo>`, opening the source commit's
 * tree (else the tag's tree, else the repo), with release and Sigstore links.
 */
private fun imageStep(image: ImageRef): RunStep {
    // The empty fallback is never used in practice, because callers pass only images that have a
    // source repo.
    val repo = image.sourceRepo ?: ""
    // Both ref prefixes are stripped. For example, "refs/heads/main" gives "main", which is shown
    // as the version but not used for tree or release links.
    val tag = image.sourceRef?.replace("refs/tags/", "")?.replace("refs/heads/", "")
    val version = if (tag != null) " · $tag" else ""
    val commitPart = image.sourceCommit?.let { " @ ${it.take(7)}" } ?: ""
    // The row shows the first 12 characters of the digest, while the Sigstore link uses the full
    // digest.
    val digestShort = image.digest.take(12) + "…"
    // The row opens the commit tree first. Failing that it opens the tag tree, but only for
    // refs/tags refs. Otherwise it opens the repo root.
    val rowUrl = image.sourceCommit?.let { "$repo/tree/$it" }
        ?: if (image.sourceRef?.startsWith("refs/tags/") == true && tag != null) "$repo/tree/$tag" else repo
    // Links: the release (only for a tag ref) + the Sigstore search for the digest.
    val links = buildList {
        if (image.sourceRef?.startsWith("refs/tags/") == true && tag != null)
            add(RunLink("release", "$repo/releases/tag/$tag"))
        add(RunLink("sigstore", "https://search.sigstore.dev/?hash=${image.digest}"))
    }
    val title = image.image
    val hostPart = if (hostTag(image).isNotEmpty()) "runs on ${hostTag(image)} · " else ""
    return RunStep(
        title,
        hostPart + "sha256:$digestShort$version$commitPart → " + repo.replace("https://github.com/", ""),
        RunStepStatus.PASS, url = rowUrl, links = links,
    )
}

/**
 * Hosts are sorted so rows sort and read consistently. For example, ["model", "gateway"] becomes
 * "gateway + model". No hosts give "", and the "runs on" part is omitted.
 */
private fun hostTag(image: ImageRef) = image.hosts.sorted().joinToString(" + ")

/** The inference-engine row — only when the attestation names the model's compose path and
 *  commit; shows path, tag, commit and the recipe's verification state. */
private val AttestationSummary.engineStep: RunStep? get() {
    // All three of attestation, compose path and commit must be present, or the engine row is left
    // out.
    val a = attestation ?: return null
    val p = a.modelComposePath ?: return null
    val commit = a.modelComposeCommit ?: return null
    val (status, verdict) = when (modelLayerVerification) {
        ModelLayerVerification.VERIFIED -> RunStepStatus.PASS to "hash verified on this device"
        ModelLayerVerification.HASH_MISMATCH -> RunStepStatus.FAIL to
            "does NOT match the action log’s pinned hash — recipe unverified, do not trust"
        // A fetch failure is flagged, not failed.
        ModelLayerVerification.FETCH_FAILED -> RunStepStatus.FLAG to "source unreachable — could not verify (transient)"
        null -> RunStepStatus.PENDING to "verifying…"
    }
    val tag = a.modelComposeTag
    val version = tag?.let { " · $it" } ?: ""
    val source = "https://github.com/nearai/cvm-compose-files/blob/$commit/$p"
    val links = buildList {
        add(RunLink("source", source))
        tag?.let { add(RunLink("release", "https://github.com/nearai/cvm-compose-files/releases/tag/$it")) }
    }
    // Example detail: "runs on model · <path> · <tag> @ <7-char commit> · hash verified on this
    // device".
    return RunStep(
        "inference engine (built in-enclave)",
        "runs on model · $p$version @ ${commit.take(7)} · $verdict",
        status, url = source, links = links,
    )
}
