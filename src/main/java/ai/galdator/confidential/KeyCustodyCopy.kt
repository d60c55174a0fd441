package ai.galdator.confidential

/**
 * The "who holds the key" wording, and the sentences that report how far galdator's check of
 * the enclaves near.ai listed has come.
 */
object KeyCustodyCopy {

    /** Everyday title: who holds the key. */
    const val keyHeldEverydayTitle = "near.ai's secure enclaves hold the key"

    /** Fixed negative clause: who doesn't hold the key. */
    const val keyNotHeldRow = "the network and gateway don't hold the key"

    /** Line for a signed reply. */
    const val replySignedExpert =
        "each reply is signed by the enclave's key — recover any message to check it yourself."

    // Compose-file checks that haven't produced a comparison yet.
    private val UNCOMPARED = setOf<ComposeFileCheck>(
        ComposeFileCheck.Inconclusive,
        ComposeFileCheck.NotFetched,
        ComposeFileCheck.Unpublished,
        ComposeFileCheck.Checking,
    )

    /** How far the check of the enclaves near.ai listed has come. */
    enum class Listed {
        /** Every listed enclave was verified and compared. */
        CHECKED,

        /** The list of enclaves couldn't be loaded. */
        LIST_FAILED,

        /** Still checking. */
        CHECKING,

        /** The check couldn't finish. */
        UNFINISHED,

        /** A listed enclave failed the check. */
        FAILED
    }

    /** Settles the [Listed] state from the record and the verdicts gathered so far. [deadlinePassed]
     *  turns a still-open check into [Listed.UNFINISHED] instead of [Listed.CHECKING]. */
    fun listed(
        record: AttestationRecord?,
        dcap: RecordDcapVerification?,
        gpu: NrasVerification?,
        scopes: List<NearTrustScope>?,
        deadlinePassed: Boolean = false,
    ): Listed {
        // With no record yet, or with verdicts still missing, the answer depends only on the
        // deadline.
        val settledOrUnfinished = if (deadlinePassed) Listed.UNFINISHED else Listed.CHECKING
        if (record == null) return settledOrUnfinished
        // A list that failed to load wins over every later check, including broken candidates.
        if (record.modelCandidatesListFailed) return Listed.LIST_FAILED
        if (record.candidatesBroken) return Listed.FAILED
        // Any listed enclave that verifiably fails its own checks fails the whole list.
        if (dcap?.listed?.any { it.isHardFailure } == true) return Listed.FAILED
        if (gpu != null && gpu.isHardFailure) return Listed.FAILED
        if (scopes?.any { it.severity == NearTrustScope.Severity.HARD } == true) return Listed.FAILED
        // Every listed enclave needs a quote verdict and a scope, and there must be a GPU verdict,
        // before the list can be judged.
        val candidates = record.modelCandidates?.enclaves ?: return settledOrUnfinished
        // A partial set of verdicts stays pending. Counts must equal the number of listed
        // enclaves, so 2 scopes for 3 enclaves still returns CHECKING.
        if (dcap == null || dcap.listed.size != candidates.size || gpu == null ||
            scopes == null || scopes.size != candidates.size
        ) return settledOrUnfinished
        // A scope is still open while its deploy-log binding is unchecked, its listed evidence is
        // absent, or one of its compose files hasn't been compared.
        val unsettled = scopes.any { scope ->
            scope.deployLogBinding == DeployLogBinding.Unchecked ||
                scope.listedEvidenceAbsent ||
                scope.composeFiles.any { it.check in UNCOMPARED }
        }
        val noLeafUnchecked = dcap.listed.none { it.isUnchecked }
        // A compose file or deploy-log binding that is still being checked keeps the list pending.
        val stillChecking = scopes.any { scope ->
            scope.deployLogBinding == DeployLogBinding.NotBound(DeployLogBinding.Reason.CHECKING) ||
                scope.composeFiles.any { it.check == ComposeFileCheck.Checking }
        }
        // Once every verdict is in and nothing is still being checked, anything short of a full
        // pass is UNFINISHED even before the deadline. CHECKING is only returned while verdicts
        // are missing or still being checked.
        if (noLeafUnchecked && gpu.isVerified && !unsettled) return Listed.CHECKED
        if (stillChecking) return settledOrUnfinished
        return Listed.UNFINISHED
    }

    /** One complete sentence per [Listed] state. */
    fun listedSentence(state: Listed): String = when (state) {
        // The when is exhaustive, so a new Listed value won't compile until it has a sentence here
        // and in listedTail.
        Listed.CHECKED -> "galdator checked every enclave near.ai listed."
        Listed.LIST_FAILED -> "galdator couldn't load near.ai's list of enclaves, so it couldn't check them."
        Listed.CHECKING -> "galdator is checking the enclaves near.ai listed…"
        Listed.UNFINISHED -> "galdator couldn't finish checking the enclaves near.ai listed."
        Listed.FAILED -> "one of the enclaves near.ai listed failed galdator's check."
    }

    /** Shorter form of [listedSentence], appended after another sentence. */
    fun listedTail(state: Listed): String = when (state) {
        Listed.CHECKED -> "galdator checked each one near.ai listed."
        Listed.LIST_FAILED -> "galdator couldn't load near.ai's list, so it couldn't check them."
        Listed.CHECKING -> "galdator is checking each one near.ai listed…"
        Listed.UNFINISHED -> "galdator couldn't finish checking the ones near.ai listed."
        Listed.FAILED -> "one near.ai listed failed galdator's check."
    }

    /** Who holds the key once a message is sealed, ending with the [listed] sentence. */
    fun sealedDetail(device: String, model: String, listed: Listed): String {
        // This ends with the full listedSentence, while keyHeldEveryday appends the shorter
        // listedTail.
        return "before anything leaves " + device + " it's locked to " + model + "'s enclave key. near.ai's key service decides which secure enclaves get that key; the network and near.ai's gateway don't have it. " + listedSentence(listed)
    }

    /** Custody line while the message is still being sealed. */
    fun sealingPending(model: String): String = "locking it to " + model + "'s enclave key…"

    /** Every reply carried a valid signature from the enclave key. */
    fun replySigned(model: String): String =
        "each answer carries a signature from " + model + "'s enclave key, so you know it came from near.ai's enclaves for the model."

    /** A reply signature that did not verify. */
    fun replySignatureFailed(model: String): String =
        "one answer didn't carry a valid signature from " + model + "'s enclave key."

    /** Expert line: where the public key sits in the hardware quote and who decides who gets it. */
    fun keyInQuoteExpert(model: String, listed: Listed): String =
        "that public key sits in `report_data` of " + model + "'s hardware quote. near.ai's key service derives it for this app and decides which enclaves get it; galdator can't check that decision. " + listedSentence(listed) + " the gateway doesn't hold the key."

    /** Everyday line: who holds the key, ending with the [listed] tail. */
    fun keyHeldEveryday(listed: Listed): String =
        "the key to open your chat is held in near.ai's secure enclaves — near.ai's key service decides which ones — not by the network or near.ai's gateway. " + listedTail(listed)
}
