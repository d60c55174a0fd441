package ai.galdator.app

import ai.galdator.confidential.AttestationState
import ai.galdator.confidential.AttestationSummary
import ai.galdator.confidential.AuditIndex
import ai.galdator.confidential.AuditIndexStamp
import ai.galdator.confidential.ConfidentialSession
import ai.galdator.confidential.DeployLogBinding
import ai.galdator.confidential.EnclaveGroup
import ai.galdator.confidential.EnclaveGrouping
import ai.galdator.confidential.MeasuredConfig
import ai.galdator.confidential.NearTrustScope
import ai.galdator.confidential.StepState
import ai.galdator.confidential.TlsAttestation

/**
 * The expert (detail) path: pure VALUES for "how we verified each part",
 * "what already ships", "what this build does not do", and "what you're still
 * trusting (irreducible)". The panel/sheet renders exactly these strings.
 * The provenance groups come from EnclaveGrouping.groups().
 */
data class ExpertSections(
  /** Expert card 1 intro line. */
  val knownCodeIntro: String = "",
  /** The visibility-graded receipt groups. */
  val enclaveGroups: List<EnclaveGroup> = emptyList(),
  /** Standalone line when groups are empty; null with groups present. */
  val knownCodeEmpty: String? = null,
  /** Audit index freshness (null = no stamp row). */
  val auditStamp: AuditIndexStamp.Stamp? = null,
  /** Hardware lines with their grade words (DCAP + GPU when present). */
  val hardware: List<EvidenceItem> = emptyList(),
  val hardwareSubtitle: String = "",
  /** Transport line (TLS probe) with its grade word, or null when not recorded. */
  val transport: EvidenceItem? = null,
  /** Named limitations (title, detail) — the literal "this build does not do…". */
  val limits: List<Pair<String, String>> = emptyList(),
  val residualEveryday: String = "",
  val residualExpert: List<Pair<String, String>> = emptyList(),
  val scope: NearTrustScope? = null,
) {
  companion object {
    const val LIMITS_SUBTITLE = "what this build does not do — named, not hidden."
    const val TRANSPORT_TITLE = "model node's tls key"
    const val TRANSPORT_LABEL = "model node's certificate"
    const val TRANSPORT_SUBTITLE =
      "galdator's own probe, separate from your chat. your messages go through near.ai's gateway over ordinary tls, sealed end-to-end to the model's key."

    /** Builds the expert sections from a session and its attestation summary. */
    fun make(
      session: ConfidentialSession,
      summary: AttestationSummary,
      modelName: String,
      providerName: String,
      audit: AuditIndex = AuditIndex.shared,
      nowMs: Long = System.currentTimeMillis(),
    ): ExpertSections {
      val scope = session.nearScope
      // whether the deploy log is bound to the attested key
      val keyFlag = scope?.deployLogBinding == DeployLogBinding.Bound
      val groups =
        EnclaveGrouping(
          session.attestation,
          session.imageProvenance,
          session.modelLayerManifest,
          session.modelLayerVerification,
          audit,
          actionLogBound = keyFlag,
          hardwarePending = session.dcapPending,
        ).groups()
      val hardware =
        buildList {
          // With no attestation, hardware stays empty even if the summary carries DCAP or NRAS
          // states, so no grade is shown without a quote behind it.
          if (session.attestation != null) {
            summary.dcapState?.let { add(EvidenceItem("intel tdx quote", it, summary.dcapDetail)) }
            if (summary.showGPURow) {
              val nras = summary.nrasState
              // A null NRAS state keeps the GPU row as PENDING rather than dropping it. A missing
              // GPU model name falls back to "nvidia gpu", lowercased either way.
              add(
                EvidenceItem(
                  (session.attestation?.gpuModelName ?: "nvidia gpu").lowercase(),
                  nras ?: StepState.PENDING,
                  summary.gpuRowDetail,
                ),
              )
            }
          }
        }
      val transport: EvidenceItem? =
        when (val outcome = session.tlsAttestation) {
          // No outcome yet shows a pending row only while the probe is in flight. Otherwise the
          // transport line is omitted entirely.
          null ->
            if (session.tlsPending) {
              EvidenceItem(
                TRANSPORT_LABEL,
                StepState.PENDING,
                "checking the model node's certificate…",
              )
            } else {
              null
            }
          // A probe that never ran gets no row, the same as an absent outcome, rather than an
          // unchecked grade.
          TlsAttestation.NotPerformed -> null
          TlsAttestation.Verified ->
            EvidenceItem(
              TRANSPORT_LABEL,
              StepState.DONE,
              "galdator's probe of the model node's host saw a certificate whose key is bound into that node's attestation (`report_data`). your chat doesn't use this connection: it goes through near.ai's gateway, which isn't pinned.",
            )
          is TlsAttestation.Failed ->
            EvidenceItem(
              TRANSPORT_LABEL,
              StepState.STUCK,
              "probe of the model node: ${outcome.reason}",
            )
          is TlsAttestation.Inconclusive -> {
            // an internal failure is not a network condition:
            // surface the reason as-is rather than prefix network vocabulary.
            val detail =
              when {
                // The match is on this exact sentence; any other reason text, even reworded
                // slightly, gets the probe prefix and "could not complete" suffix.
                outcome.reason == "this check failed inside galdator, so it proves nothing." -> outcome.reason
                else -> "probe of the model node: ${outcome.reason} — could not complete"
              }
            EvidenceItem(TRANSPORT_LABEL, StepState.UNCHECKED, detail)
          }
        }
      val limits: List<Pair<String, String>> =
        buildList {
          // These three limits are always listed, in this order, regardless of session state.
          add("gateway domain — standard WebPKI only" to "the completions.near.ai domain is not certificate-pinned; a mis-issued public cert would be accepted.")
          add("no oblivious-HTTP relay" to "requests are not routed through a third-party OHTTP relay, so $providerName's gateway can correlate requests to your source address.")
          add("metadata visible" to "$providerName still sees that you chat, when, and how much — just not what you say.")
          // the egress limit is named only when the attested manifest lacks egress confinement
          session.modelLayerManifest?.let { manifestJSON ->
            if (MeasuredConfig.lacksEgressConfinement(manifestJSON)) {
              add(
                "no network egress restriction" to "nothing at the network layer prevents these containers from connecting out — the attested compose declares no internal-only network and no egress allowlist. confinement rests on their audited code behavior.",
              )
            }
          }
        }
      return ExpertSections(
        knownCodeIntro =
          "running $modelName's pinned, published build — its operator can't swap in a version that logs your chats.",
        enclaveGroups = groups,
        knownCodeEmpty =
          when {
            // Groups present means no empty line, so the two never render together.
            groups.isNotEmpty() -> null
            // While attestation is still verifying, empty groups read as in progress rather than
            // as a missing image set.
            session.attestationState == AttestationState.VERIFYING -> "resolving image provenance…"
            else -> "no verified image set available."
          },
        auditStamp =
          AuditIndexStamp.make(
            hasIndex = audit.index != null,
            updated = audit.index?.updated,
            loadedAtMillis = audit.loadedAtMs,
            nowMillis = nowMs,
          ),
        hardware = hardware,
        hardwareSubtitle =
          "real, tamper-resistant chips — vouched for by Intel and NVIDIA themselves, not by $providerName.",
        transport = transport,
        limits = limits,
        residualEveryday =
          "you're still trusting that the published open-source code is honest, and that Intel's and NVIDIA's sealed chips really protect your data the way they promise.",
        residualExpert =
          listOf(
            "eye" to "the model reads your messages in the clear **inside** the enclave — and no one outside it ($providerName included) can.",
            "chevron.left.forwardslash.chevron.right" to "$providerName's open-source code is benign — it's public, so anyone can audit it.",
            "cpu" to "Intel's and NVIDIA's hardware roots and their attestation services.",
          ),
        scope = session.nearScope,
      )
    }
  }
}
