package ai.galdator.confidential

/* An unreviewed running manager turns a reviewed verdict into an incomplete one; any other
   state is returned unchanged. */
fun withRunningManager(
    state: EverydayAuditState?,
    managerUnreviewed: Boolean,
): EverydayAuditState? =
    if (managerUnreviewed &&
        (state == EverydayAuditState.REVIEWED || state == EverydayAuditState.REVIEWED_WITH_CAVEAT)
    ) EverydayAuditState.INCOMPLETE else state

/* Worst-first: a leak wins, then missing coverage, no classes, or an unknown or inconclusive
   class make it incomplete, then a compromisable class adds a caveat. */
fun everydayAuditState(
    classes: List<AuditVerdictClass?>,
    allTouchersCovered: Boolean,
): EverydayAuditState = when {
    // Checked first, so a leak wins even when coverage is incomplete.
    AuditVerdictClass.LEAKS in classes -> EverydayAuditState.LEAKS
    // An empty class list counts as incomplete, never as reviewed.
    !allTouchersCovered || classes.isEmpty() -> EverydayAuditState.INCOMPLETE
    // A null class is treated the same as inconclusive.
    classes.any { it == null || it == AuditVerdictClass.INCONCLUSIVE } -> EverydayAuditState.INCOMPLETE
    // Reached only when nothing worse applies.
    AuditVerdictClass.COMPROMISABLE in classes -> EverydayAuditState.REVIEWED_WITH_CAVEAT
    else -> EverydayAuditState.REVIEWED
}
