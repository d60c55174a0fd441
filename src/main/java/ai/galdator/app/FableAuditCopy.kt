package ai.galdator.app

/**
 * The detail copy for the enclave-source receipt's audit verdict.
 */
internal object FableAuditCopy {
  /** Shown whenever the verdict slot has no vetted value. */
  const val VERDICT_NOT_RECORDED = "verdict not recorded — open the review"

  /** Drops the verdict: no risk signal, and the verdict-absent line as the
   *  detail subtitle. Returns (risk signal, detail subtitle). */
  fun withoutVerdict(subtitle: String): Pair<String?, String> =
    null to VERDICT_NOT_RECORDED
}
