/*
 * Turns verification results into the text and toned TrustScopeLine rows of the trust-scope view,
 * alongside the fixed captions they use. The action-log, boot-log and compose-manager builders
 * return null for a null input, which means no row is shown. runningRows joins each running
 * service with the compose-file check for its (commit, file) pair, then formats it through the
 * RunningRowText overload of runningRow. The manager helpers compare the running compose-manager
 * digest named by the action log with the declared one. unreviewedManagerLine reuses
 * runningManagerUnreviewed, and managerRow swaps an image entry's digest for the running one.
 */
package ai.galdator.confidential

object TrustScopeText {
    const val NOT_FETCHED = "not fetched"
    const val FILE_VERIFIED = "verified on this device ✓"
    const val FILE_MISMATCH = "✗ does not match the action log — recipe unverified, do not trust"
    const val FILE_UNREACHABLE = "source unreachable — could not verify (transient)"
    const val RUNNING_FOOTER =
        "what the action log names as up, not a container list. a full restart " +
            "may have removed services the log can't show."
    const val UNDECIDABLE = "the action log can't tell whether this is still running"
    const val UNDECIDABLE_DETAIL = "a later full redeploy of another model may have removed it"
    const val NOT_PUBLISHED_AT_COMMIT =
        "not published at this commit: near.ai's compose-files repo has no such " +
            "file, so it can't be checked."
    const val BOOT_LOG_MISMATCH = "boot event log doesn't match the quote. do not trust."
    const val ACTION_LOG_MISMATCH = "action log doesn't match its quote. do not trust."

    const val ACTION_LOG_NOT_BOUND_SHORT = "action log not bound"
    const val ACTION_LOG_NOT_BOUND =
        "action log not bound: near.ai didn't send the compose manager's quote, so " +
            "the log below is what near.ai reports, not proven."
    const val ACTION_LOG_BOUND = "action log bound to this enclave's hardware ✓"
    const val ACTION_LOG_BOUND_DETAIL =
        "the compose manager's own quote signs this log, inside the same enclave " +
            "as the model."
    const val BOOT_LOG_MEASURED = "compose file and guest os measured into the quote ✓"
    const val BOOT_LOG_MEASURED_DETAIL = "replayed from the boot event log (rtmr3)."
    const val BOOT_LOG_ABSENT =
        "boot event log missing: the compose file matches its hash, but that hash " +
            "isn't tied to the quote."
    const val RUNNING_HEADER = "running now, per the action log"
    const val COMPOSE_MANAGER_DIFFERS_DETAIL =
        "the action log names the running compose manager. the measured launcher " +
            "only requires near.ai's signature on it, so this image isn't measured."
    const val NO_ACTION_LOG_DETAIL =
        "the action log pins no engine + proxy recipe for this enclave, so it can’t be " +
            "hash-checked on this device — it isn’t pinned by anything you can verify here."
    const val COMPOSE_MANAGER_NO_START = "no start recorded in the action log: showing the declared image."
    const val RUNNING_MANAGER_UNREVIEWED =
        "running manager unreviewed: galdator has no review of this build yet."
    /**
     * Also used, minus its leading " · ", as the whole text of the PROVEN compose-manager line.
     */
    const val RUNNING_PER_ACTION_LOG_SUFFIX = " · running per the action log"
    const val OS_IMAGE_IN_QUOTE_SUFFIX = " · in the quote ✓"

    const val LAUNCHER_CHECKING = "finding the launcher's published index…"
    const val LAUNCHER_NOT_FOUND = "not in any index near.ai published"

    /**
     * Shows only the first 8 characters of the index; a shorter value is shown whole.
     */
    fun launcherViaIndex(index: String): String = "attested via its linux/amd64 index ${index.take(8)}"

    /**
     * Only a Bound binding gets the "signed" wording; null, NotBound, Unchecked and Mismatch all
     * get the plain one.
     */
    fun recipeDeclaresCaption(b: DeployLogBinding?): String {
        val what = if (b == DeployLogBinding.Bound) "the images the signed action log’s recipe declares" else
            "the images the action log’s recipe declares"
        return "$what — checked on this device against its `file_sha256`."
    }

    /**
     * Same rule as recipeDeclaresCaption: "attested" appears only when the binding is Bound.
     */
    fun measuredBindingNote(b: DeployLogBinding?): String {
        val how = if (b == DeployLogBinding.Bound) "attested action log" else "action log"
        return "parsed live from the inner compose — pinned by the $how and hash-checked " +
            "on this device. the CPU's boot measurement alone does not cover this file."
    }

    /* Names which check of the action log's binding failed. */
    fun actionLogMismatchDetail(check: DeployLogBinding.Check): String = when (check) {
        DeployLogBinding.Check.QUOTE -> "the quote didn't verify."
        DeployLogBinding.Check.ACTIONS_HASH -> "the log was changed after it was signed."
        DeployLogBinding.Check.NONCE -> "the quote answers a different request."
        DeployLogBinding.Check.SAME_TD -> "the quote comes from a different enclave."
        DeployLogBinding.Check.TCB_DIFFERS ->
            "the two quotes disagree about the hardware's patch level."
    }

    /**
     * A null binding yields no row. Bound is PROVEN, NotBound and Unchecked are CAUTION, and a
     * Mismatch is BROKEN with a detail naming the check that failed.
     */
    fun actionLogLine(b: DeployLogBinding?): TrustScopeLine? = when (b) {
        null -> null
        DeployLogBinding.Bound -> TrustScopeLine(
            ACTION_LOG_BOUND,
            ACTION_LOG_BOUND_DETAIL,
            TrustScopeLine.Tone.PROVEN,
        )
        is DeployLogBinding.NotBound -> TrustScopeLine(
            ACTION_LOG_NOT_BOUND,
            null,
            TrustScopeLine.Tone.CAUTION,
        )
        DeployLogBinding.Unchecked -> TrustScopeLine(
            "action log not checked: intel's check couldn't be completed, so the log " +
                "below is what near.ai reports, not proven.",
            null,
            TrustScopeLine.Tone.CAUTION,
        )
        is DeployLogBinding.Mismatch -> TrustScopeLine(
            ACTION_LOG_MISMATCH,
            actionLogMismatchDetail(b.check),
            TrustScopeLine.Tone.BROKEN,
        )
    }

    /**
     * A null replay yields no row. Matches is PROVEN, and Absent is CAUTION because the compose
     * hash isn't tied to the quote. Any Mismatch is BROKEN, with no detail.
     */
    fun bootLogLine(b: BootLogReplay?): TrustScopeLine? = when (b) {
        null -> null
        BootLogReplay.Matches -> TrustScopeLine(
            BOOT_LOG_MEASURED,
            BOOT_LOG_MEASURED_DETAIL,
            TrustScopeLine.Tone.PROVEN,
        )
        BootLogReplay.Absent -> TrustScopeLine(
            BOOT_LOG_ABSENT,
            null,
            TrustScopeLine.Tone.CAUTION,
        )
        is BootLogReplay.Mismatch -> TrustScopeLine(BOOT_LOG_MISMATCH, null, TrustScopeLine.Tone.BROKEN)
    }

    /**
     * Only a matching boot-log replay appends the "in the quote" mark; every other case, null
     * included, appends nothing.
     */
    fun osImageSuffix(b: BootLogReplay?): String =
        if (b == BootLogReplay.Matches) OS_IMAGE_IN_QUOTE_SUFFIX else ""

    /**
     * Cases are tried in order. No seat or a DECLARED_ONLY source gives no row, and no recorded
     * start gives a CAUTION row. A running digest unlike the declared one gives a CAUTION row with
     * both short digests. Otherwise the row is PROVEN, and its text is
     * RUNNING_PER_ACTION_LOG_SUFFIX with its first three characters (space, middle dot, space)
     * dropped, giving "running per the action log".
     */
    fun composeManagerLine(seat: ComposeManagerSeat?): TrustScopeLine? = when {
        seat == null || seat.source == ComposeManagerSeat.Source.DECLARED_ONLY -> null
        seat.running == null -> TrustScopeLine(
            COMPOSE_MANAGER_NO_START, null, TrustScopeLine.Tone.CAUTION,
        )
        seat.running != seat.declared -> TrustScopeLine(
            composeManagerDiffers(seat.declared, seat.running),
            COMPOSE_MANAGER_DIFFERS_DETAIL, TrustScopeLine.Tone.CAUTION,
        )
        else -> TrustScopeLine(
            RUNNING_PER_ACTION_LOG_SUFFIX.drop(3), null, TrustScopeLine.Tone.PROVEN,
        )
    }

    fun composeManagerDiffers(declared: String, running: String): String =
        "declared sha256:${declared.take(8)} · running sha256:${running.take(8)}"

    /**
     * The commit is cut to 7 characters, e.g. "1234567890" shows as "1234567".
     */
    fun runningRow(service: String, file: String, commit: String): String =
        "$service · $file @ ${commit.take(7)}"

    fun runningCaption(tag: String, since: String): String = "$tag · since $since"

    /**
     * The caption exists only when the service has a tag; its since value is cut to 10 characters,
     * or left empty when since is null. A Checking result leaves state null.
     */
    fun runningRow(s: RunningService, check: ComposeFileCheck): RunningRowText {
        val caption = s.tag?.let { "$it · since ${s.since.orEmpty().take(10)}" }
        val state = when (check) {
            ComposeFileCheck.Matches -> TrustScopeLine(
                FILE_VERIFIED, null, TrustScopeLine.Tone.PROVEN,
            )
            is ComposeFileCheck.Mismatch -> TrustScopeLine(
                FILE_MISMATCH, null, TrustScopeLine.Tone.BROKEN,
            )
            ComposeFileCheck.Unpublished -> TrustScopeLine(
                NOT_PUBLISHED_AT_COMMIT, null, TrustScopeLine.Tone.CAUTION,
            )
            /* Still being checked: no state line yet. */
            ComposeFileCheck.Checking -> null
            ComposeFileCheck.Inconclusive -> TrustScopeLine(
                FILE_UNREACHABLE, null, TrustScopeLine.Tone.CAUTION,
            )
            ComposeFileCheck.NotFetched -> TrustScopeLine(
                NOT_FETCHED, null, TrustScopeLine.Tone.QUIET,
            )
        }
        // Liveness is separate from the file check: an undecidable service gets a CAUTION line
        // even when its file verified.
        val liveness = if (s.undecidable) TrustScopeLine(
            UNDECIDABLE, UNDECIDABLE_DETAIL, TrustScopeLine.Tone.CAUTION,
        ) else null
        // An empty service name shows as "(whole file)", and a null file or commit prints as
        // nothing. For example, service "", file "a.yml" and commit "1234567890" give "(whole
        // file) · a.yml @ 1234567".
        return RunningRowText(
            title = "${s.service.ifEmpty { "(whole file)" }} · ${s.file.orEmpty()} @ " +
                s.commit.orEmpty().take(7),
            caption = caption,
            state = state,
            liveness = liveness,
        )
    }

    /* One row per running service that names both a commit and a file; its state comes from the
       compose file check for that (commit, file) pair, or "checking" while none is known yet. */
    fun runningRows(scope: NearTrustScope): List<RunningRowText> {
        // The lookup below treats each compose file's key as a (commit, file) pair; if two entries
        // share a key, associate keeps the last one.
        val checks = scope.composeFiles.associate { it.key to it.check }
        return scope.activeRunning.mapNotNull { s ->
            val commit = s.commit
            val file = s.file
            // A service missing either its commit or its file is dropped, not shown with a blank
            // location.
            if (commit == null || file == null) null
            else runningRow(s, checks[commit to file] ?: ComposeFileCheck.Checking)
        }
    }

    /* True when the action log shows a running manager other than the declared one and no
       review page exists for it. */
    fun runningManagerUnreviewed(
        seat: ComposeManagerSeat?,
        pageFor: (modelHash: String) -> String?,
    ): Boolean =
        seat != null && seat.running != null &&
            seat.source == ComposeManagerSeat.Source.DEPLOY_LOG &&
            seat.running != seat.declared &&
            pageFor(seat.running) == null

    /**
     * Gives a CAUTION row exactly when runningManagerUnreviewed is true. Because of
     * short-circuiting, pageFor is only called for a DEPLOY_LOG seat whose running digest differs
     * from the declared one.
     */
    fun unreviewedManagerLine(
        seat: ComposeManagerSeat?,
        pageFor: (modelHash: String) -> String?,
    ): TrustScopeLine? =
        if (runningManagerUnreviewed(seat, pageFor)) TrustScopeLine(
            RUNNING_MANAGER_UNREVIEWED, null, TrustScopeLine.Tone.CAUTION,
        )
        else null

    /* When the action log shows a running manager that differs from the declared one, the row
       names the running digest instead, without the declared image's links. */
    fun managerRow(
        image: ImageEntry,
        seat: ComposeManagerSeat?,
        pageFor: (modelHash: String) -> String? = { null },
    ): ImageEntry {
        // The image is returned untouched unless the seat comes from the action log and names a
        // running digest that differs from the declared one.
        if (seat?.running == null || seat.source != ComposeManagerSeat.Source.DEPLOY_LOG ||
            seat.running == seat.declared
        ) return image
        return image.copy().apply {
            // Links and project pointer are cleared because they describe the declared build, not
            // the running one.
            links = emptyList()
            // With the default pageFor this is null, so no review link is shown.
            auditURL = pageFor(seat.running)
            projectPointer = null
            // The short form keeps 12 characters plus an ellipsis: running "0123456789abcdef"
            // becomes "sha256:0123456789ab…". digestFull keeps the whole value.
            digest = "sha256:${seat.running.take(12)}…"
            digestFull = "sha256:${seat.running}"
        }
    }

    /**
     * One rendered running-service row. state is null while the file check is still running, and
     * liveness is null unless the service is undecidable.
     */
    data class RunningRowText(
        val title: String,
        val caption: String?,
        val state: TrustScopeLine?,
        val liveness: TrustScopeLine? = null,
    )
}
