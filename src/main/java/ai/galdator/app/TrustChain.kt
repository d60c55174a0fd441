/*
 * Turns trust data into the ordered ChainNode lists that draw the trust chain, plus a one-line
 * meta caption. `everyday` maps snapshot claims one-to-one, and `expert` assembles nodes step by
 * step from the attestation record, summary and artifact, with both a technical and a story
 * wording for each. Both pass their result through `dimDownstream`, which dims every node after
 * the first FAIL. `everyday` also dims all but the first node when halted and no FAIL exists. The
 * object holds no state, so calls are independent and can happen in any order.
 */
package ai.galdator.app

import ai.galdator.confidential.AttestationRecord
import ai.galdator.confidential.AttestationState
import ai.galdator.confidential.AttestationSummary
import ai.galdator.confidential.KeyCustodyCopy
import ai.galdator.confidential.ModelArtifact
import ai.galdator.confidential.StepState
import ai.galdator.confidential.TrustClaim
import ai.galdator.confidential.TrustVerdict
import ai.galdator.confidential.toHex

object TrustChain {

    /**
     * The everyday child list straight from the snapshot's claims, downstream-dimmed (every
     * node after the first failed one is dimmed).
     */
    fun everyday(claims: List<TrustClaim>, halted: Boolean = false): List<ChainNode> {
        // Each claim becomes exactly one node, in the same order and with the same id. The status
        // mapping mirrors `status()` case for case, and the story fields keep their defaults.
        val nodes = claims.map { c ->
            ChainNode(
                id = c.id,
                status = when (c.status) {
                    TrustClaim.Status.ORIGIN -> ChainNode.Status.ORIGIN
                    TrustClaim.Status.OK -> ChainNode.Status.OK
                    TrustClaim.Status.ALERT -> ChainNode.Status.ALERT
                    TrustClaim.Status.INFO -> ChainNode.Status.INFO
                    TrustClaim.Status.FAIL -> ChainNode.Status.FAIL
                    TrustClaim.Status.PENDING -> ChainNode.Status.PENDING
                },
                title = c.title,
                subtitle = c.detail,
                jumpTitle = c.jumpTitle,
                jumpTarget = c.jumpTarget,
                jumpAtEveryday = c.jumpAtEveryday,
            )
        }

        // Dimming runs first, so a real FAIL decides what gets dimmed before the halt is
        // considered.
        val graded = dimDownstream(nodes)
        if (!halted) return graded
        // A real failure takes precedence — `dimDownstream` already dimmed its downstream,
        // so leave it untouched. Otherwise the halt dims every node after the first one.
        if (graded.any { it.status == ChainNode.Status.FAIL }) return graded
        // For example, halted with statuses [OK, ALERT, INFO] leaves index 0 bright and dims
        // indexes 1 and 2. Halted with [OK, FAIL, INFO] instead took the return above, so only
        // index 2 is dimmed.
        return graded.mapIndexed { i, node -> if (i > 0) node.copy(dimmed = true) else node }
    }

    /**
     * The `when` is exhaustive, so a new TrustClaim.Status value won't compile until it is mapped
     * here. It maps the verdict from `TrustVerdict.sealedStatus` for the bound step.
     */
    private fun status(s: TrustClaim.Status): ChainNode.Status = when (s) {
        TrustClaim.Status.ORIGIN -> ChainNode.Status.ORIGIN
        TrustClaim.Status.OK -> ChainNode.Status.OK
        TrustClaim.Status.ALERT -> ChainNode.Status.ALERT
        TrustClaim.Status.INFO -> ChainNode.Status.INFO
        TrustClaim.Status.FAIL -> ChainNode.Status.FAIL
        TrustClaim.Status.PENDING -> ChainNode.Status.PENDING
    }

    /** Expert child nodes in causal order, with the provider-adjusted wording baked in (the
     *  deployment label, the offered model's name in every sentence that names the attested
     *  enclave, the everyday subject of the key handoff). Each node also carries the
     *  everyday story title and subtitle. */
    fun expert(
        attestation: AttestationRecord?,
        state: AttestationState,
        summary: AttestationSummary,
        artifact: ModelArtifact?,
        modelName: String,
        // Deployment label the sealed chat never leaves, dropped into the target sentence.
        deviceBoundary: String = "your phone",
        // Everyday-register subject for the story sentences.
        deviceSubject: String = "your phone",
    ): List<ChainNode> {
        // This flag decides whether a missing key or signing address reads as PENDING or as FAIL,
        // and whether the signed step shows as still checking.
        val verifying = state == AttestationState.VERIFYING
        val nodes = mutableListOf<ChainNode>()

        // 1. message — the origin of the chain.
        nodes += ChainNode(
            id = "msg", status = ChainNode.Status.ORIGIN, title = "your message",
            subtitle = "plaintext, on your device",
            storyTitle = "your message",
            storySubtitle = "readable only here.",
        )

        // 2. encryption target — the attested enclave's Ed25519 seal key.
        val e2eePubKey = attestation?.modelEd25519PubKey
        // When the key is present, the node's status depends only on `hardwareChecksPending`, not
        // on `verifying`.
        if (e2eePubKey != null) {
            // The `value` shows only the first 12 hex characters after an "ed25519:" prefix and an
            // ellipsis. The full hex string is kept in `hex`.
            val hex = e2eePubKey.toHex()
            nodes += ChainNode(
                id = "target",
                status = if (summary.hardwareChecksPending) ChainNode.Status.PENDING else ChainNode.Status.OK,
                title = "encryption target · Ed25519 public key",
                subtitle = "your device seals this chat to $modelName's public key before it ever leaves $deviceBoundary.",
                value = "ed25519:${hex.take(12)}…", hex = hex,
                storyTitle = "$deviceSubject locks this chat to $modelName",
                storySubtitle = "before anything leaves your device, it's sealed to $modelName's enclave key.",
            )
        } else {
            // A missing key while verifying is only pending. Otherwise it is a FAIL, which
            // `dimDownstream` uses to dim every later step.
            val status = if (verifying) ChainNode.Status.PENDING else ChainNode.Status.FAIL
            nodes += ChainNode(
                id = "target", status = status, title = "encryption target · Ed25519 public key",
                subtitle = when {
                    verifying -> "fetching the model's public key…"
                    else -> "no Ed25519 key — the model's public key is unavailable, so this chat can't be sealed to it."
                },
                storyTitle = if (verifying) "locking this chat…" else "couldn't lock this chat",
                storySubtitle = when {
                    verifying -> "getting $modelName's key…"
                    else -> "$modelName's key wasn't available, so nothing was sealed to it."
                },
            )
        }

        // 3. key in the attested TDX quote — whether the seal key is bound in the quote's
        //    report_data; null while the check is still running.
        when (summary.e2eeKeyBound) {
            true -> {
                // The sealed verdict weighs pending hardware checks against the listed enclaves,
                // and `status()` converts it into a node status.
                val status = status(
                    TrustVerdict.sealedStatus(summary.hardwareChecksPending, summary.listedEnclaves)
                )
                nodes += ChainNode(
                    id = "bound", status = status,
                    title = "key bound in the model's TDX quote",
                    subtitle = KeyCustodyCopy.keyInQuoteExpert(modelName, summary.listedEnclaves),
                    storyTitle = "near.ai's secure enclaves hold the key",
                    storySubtitle = KeyCustodyCopy.keyHeldEveryday(summary.listedEnclaves),
                )
            }
            // The key matches report_data, but an unverified quote proves nothing about
            // where this key lives.
            false if summary.keyInUnverifiedQuote -> nodes += ChainNode(
                id = "bound", status = ChainNode.Status.FAIL,
                title = "key in report_data, but the quote didn't verify",
                subtitle = "the public key matches report_data, but the quote's signature " +
                    "or certificate chain failed, so nothing proves this key lives inside " +
                    "the enclave.",
                storyTitle = "couldn't lock this chat",
                storySubtitle = "$deviceSubject couldn't confirm $modelName holds the key — so nothing has been sent.",
            )
            // This case is reached when the key isn't bound and it wasn't found in an unverified
            // quote either.
            false -> nodes += ChainNode(
                id = "bound", status = ChainNode.Status.FAIL,
                title = "key binding · could not be established",
                subtitle = "the encryption key was NOT found in $modelName's `report_data` — end-to-end encryption isn't established.",
                storyTitle = "couldn't lock this chat",
                storySubtitle = "$deviceSubject couldn't confirm $modelName holds the key — so nothing has been sent.",
            )
            // A null binding means the quote check hasn't finished, so the step stays PENDING
            // rather than failing.
            null -> nodes += ChainNode(
                id = "bound", status = ChainNode.Status.PENDING,
                title = "key bound in the model's TDX quote",
                subtitle = "checking the model quote…",
                storyTitle = "checking the lock…",
                storySubtitle = "confirming $modelName holds the key…",
            )
        }

        // 4. the model-layer YAML pins the weights to a revision, plus the optional
        //    served-name drift note.
        artifact?.let { m ->
            val revTag = if (m.revision != null) " @ ${m.revision.take(7)}" else ""
            // `revTag` keeps the first 7 characters of the revision. For example, revision
            // "abc1234def" gives value "path @ abc1234", while `hex` keeps "path@abc1234def". A
            // null quant is written as "unspecified".
            nodes += ChainNode(
                id = "yaml", status = ChainNode.Status.OK,
                title = "model-layer YAML pins the image",
                subtitle = "the inner compose pins the weights to an immutable revision — the quant tag (${m.quant ?: "unspecified"}) is read from the model path, never the served alias.",
                value = "${m.modelPath}$revTag",
                hex = if (m.revision != null) "${m.modelPath}@${m.revision}" else m.modelPath,
                storyTitle = "it's the pinned, published $modelName build",
                storySubtitle = "the version is pinned to an immutable release and checked — a swap would show up as a provenance mismatch.",
            )
            // A drift node appears only when `driftNote` is non-null, and always directly after
            // the yaml node. A null artifact adds neither node.
            m.driftNote?.let { note ->
                nodes += ChainNode(
                    id = "drift", status = ChainNode.Status.INFO,
                    title = "the served name differs from the pinned build",
                    subtitle = note,
                    storyTitle = "it's more compressed than the name says",
                    storySubtitle = "answers may be slightly lower quality than the full-size model — your privacy isn't affected.",
                )
            }
        }

        // 5. image provenance — the running code checked against its public source.
        when (summary.provenanceState) {
            // Falls back to a generic sentence when `provenanceEvidence` is null. This is the only
            // expert node that sets `jumpTitle`.
            StepState.DONE -> nodes += ChainNode(
                id = "source", status = ChainNode.Status.OK,
                title = "the running code traces to public source",
                subtitle = summary.provenanceEvidence
                    ?: "every near.ai image running the model verified against its published build.",
                jumpTitle = "known code",
                storyTitle = "the code is public and checked",
                storySubtitle = "every piece of software running the model is open source, and galdator checked it matches.",
            )
            // The check itself couldn't run — an advisory, not a failure.
            StepState.UNCHECKED -> nodes += ChainNode(
                id = "source", status = ChainNode.Status.INFO,
                title = "checking the running code against public source",
                subtitle = summary.provenanceDetail,
                storyTitle = "couldn't check the running code right now — github didn't answer. galdator will try again.",
                storySubtitle = "",
            )
            // STUCK is the only provenance FAIL, so it dims the signed node that may follow. Every
            // state not matched above renders as PENDING.
            StepState.STUCK -> nodes += ChainNode(
                id = "source", status = ChainNode.Status.FAIL,
                title = "image provenance · unverified",
                subtitle = summary.provenanceDetail,
                storyTitle = "couldn't confirm the code",
                storySubtitle = "galdator couldn't confirm the running software matches the published code.",
            )
            else -> nodes += ChainNode(
                id = "source", status = ChainNode.Status.PENDING,
                title = "checking the running code against public source",
                subtitle = "checking Sigstore / public attestations…",
                storyTitle = "checking the code against its published source",
                storySubtitle = "checking the software against its published source…",
            )
        }

        // 6. signed replies — each reply recovered to the enclave signing key.
        val addr = attestation?.signingAddress
        // A missing address while verifying adds a pending placeholder. A missing address after
        // verification adds no signed node at all, so the list holds four to seven nodes.
        if (addr != null) {
            // STUCK is tested before `verifying`, so a bad signature shows as a FAIL even while
            // verification is still running.
            val stuck = summary.responseSigState == StepState.STUCK
            // The `value` shortens the address to its first 6 and last 4 characters, while `hex`
            // carries the whole address.
            nodes += ChainNode(
                id = "signed",
                status = when {
                    stuck -> ChainNode.Status.FAIL
                    verifying -> ChainNode.Status.PENDING
                    else -> ChainNode.Status.OK
                },
                title = when {
                    stuck -> "a reply's signature didn't match"
                    verifying -> "checking each reply's signature"
                    else -> "every reply comes back signed"
                },
                subtitle = when {
                    stuck -> summary.responseSigDetail
                    verifying -> "recovering each reply to the enclave signing key…"
                    else -> "each reply is signed by the enclave's key — recover any message to check it yourself."
                },
                value = "${addr.take(6)}…${addr.takeLast(4)}", hex = addr,
            )
        } else if (verifying) {
            nodes += ChainNode(
                id = "signed", status = ChainNode.Status.PENDING,
                title = "checking each reply's signature",
                subtitle = "recovering each reply to the enclave signing key…",
            )
        }

        // Dimming runs once after all nodes exist. For example, a FAIL at the target step dims
        // bound and every step after it, while the message node stays bright.
        return dimDownstream(nodes)
    }

    /**
     * Downstream-dimming: every node after the first FAIL is `dimmed`, so the one genuinely
     * broken boundary reads out instead of a wall of red. Without a FAIL the list is
     * returned as is.
     */
    fun dimDownstream(nodes: List<ChainNode>): List<ChainNode> {
        // `indexOfFirst` returns -1 when there is no FAIL, and the list itself is then returned
        // unchanged. For example, [ORIGIN, OK, FAIL, PENDING] gives 2, so only index 3 is dimmed.
        // The failing node and every node before it stay bright.
        val leaderIdx = nodes.indexOfFirst { it.status == ChainNode.Status.FAIL }
        return if (leaderIdx < 0) nodes
        else nodes.mapIndexed { i, node -> if (i > leaderIdx) node.copy(dimmed = true) else node }
    }

    /** The chain's meta line: the attestation moment + the verification nonce, empty while
     *  verifying. */
    fun metaLine(
        state: AttestationState,
        isPaused: Boolean,
        timestampText: String,
        attestation: AttestationRecord?,
    ): String {
        // While verifying, the caption is always empty, whatever the pause flag or timestamp.
        if (state == AttestationState.VERIFYING) return ""
        // Empty pieces, such as an empty `timestampText`, are filtered out before joining. With
        // neither a timestamp nor a nonce, the result is an empty string.
        val bits = buildList {
            add(
                when {
                    // A paused chain swaps the timestamp for "could not verify" instead of showing
                    // both.
                    isPaused -> "could not verify"
                    else -> timestampText
                }
            )
            // The model nonce wins over the gateway nonce. The gateway nonce is used only when the
            // model nonce is null.
            val nonce = attestation?.modelNonce ?: attestation?.gatewayNonce
            // The length of at least 8 keeps the first-4 and last-4 slices from overlapping. For
            // example, a 10-character nonce shows its first 4 characters, an ellipsis, then its
            // last 4.
            if (nonce != null && nonce.length >= 8)
                add("nonce ${nonce.take(4)}…${nonce.takeLast(4)}")
        }.filter { it.isNotEmpty() }
        // With both pieces present, the result reads as the timestamp, a " · " separator, then
        // "nonce" followed by the shortened nonce.
        return bits.joinToString(" · ")
    }
}
