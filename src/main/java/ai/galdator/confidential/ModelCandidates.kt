package ai.galdator.confidential

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * Checks each model attestation in a listing before it is offered to the user.
 *
 * The list is treated as candidates, never as an authority: each one is
 * checked against the sealed key, the nonce and its own quote.
 */
object ModelCandidates {

    /**
     * The attestations named in a model listing. Empty when the body cannot
     * be read as one.
     */
    fun list(body: ByteArray): List<JsonObject> =
        runCatching {
            (Json.parseToJsonElement(body.decodeToString())
                .jsonObject["model_attestations"] as? JsonArray)
                ?.map { it.jsonObject }
        }.getOrNull().orEmpty()

    enum class Why {
        /** The signing key is not the one that was sealed to. */
        KEY_DIFFERS,

        /** Missing, or the quote does not verify. */
        QUOTE_INVALID,

        /** The quote verifies but does not commit the key that will be sent to. */
        KEY_NOT_IN_QUOTE,

        /** The quote's report data does not carry our nonce. */
        NONCE,

        /** QuoteChecks rejected the quote. */
        QUOTE_POLICY,

        /** The app compose is missing or is not the one mrConfigId commits. */
        MR_CONFIG,

        /** The replayed RTMR3 did not match the quote. */
        BOOT_LOG,

        /** A clean enclave presents a different key provider or MR KMS than
         *  the first enclave in the listing. */
        KEY_PROVIDER_DIFFERS,
    }

    sealed interface Result {
        /** Checks passed. */
        data object Clean : Result
        /**
         * Carries only the first reason found.
         */
        data class Mismatch(val why: Why) : Result
    }

    /**
     * One enclave as a phone has seen it.
     *
     * [instanceID], [composeHash] and [appID] come from the attestation's
     * `info` object, not from the quote.
     *
     * [keyProviderID] and [mrKMS] come from the RTMR3 entries of the event log.
     */
    data class Enclave(
        val instanceID: String,
        val composeHash: String,
        val appID: String,
        val keyProviderID: String?,
        val mrKMS: String?,
        val result: Result,
        /** The quote, present whenever the attestation carried one -- [result]
         *  is separate from whether there was something to check. */
        val quoteHex: String? = null,
        /** The report_data the attestation advertised. */
        val advertisedReportData: String? = null,
        /** The GPU evidence the attestation carried, as it was given. Null when
         *  the enclave carried none. */
        val nvidiaPayload: String? = null,
        /** The attestation as it was received. */
        val report: JsonObject? = null,
        /** The os_image_hash named in the attestation's info. Null when the
         *  response did not name one. */
        val osImageHash: String? = null,
    )

    /** Everything the listing contributed, and the nonce it answered. */
    data class Listed(
        val enclaves: List<Enclave>,
        val nonce: String? = null,
    )

    /**
     * Enclaves named in a listing, with what each contributed. Null when the
     * body was not a listing this app reads.
     */
    fun enclaves(body: ByteArray, nonce: String, sealedKey: ByteArray): Listed? {
        val list = list(body)
        /**
         * An unreadable body and an empty listing both give null, so a returned Listed always has
         * at least one enclave.
         */
        if (list.isEmpty()) return null
        return Listed(
            enclaves = sameKeyService(list.map { attestation ->
                val info = attestation["info"].obj()
                val tcb = info.tcbInfoObj()
                val eventLog = tcb?.get("event_log") as? JsonArray
                // Without an event log there are no entries, so keyProviderID and mrKMS are null.
                val entries = eventLog?.let { Rtmr3Replay.entries(it) } ?: emptyList()
                // Info fields that are absent become empty strings rather than null.
                Enclave(
                    instanceID = info.str("instance_id").orEmpty(),
                    composeHash = info.str("compose_hash").orEmpty(),
                    appID = info.str("app_id").orEmpty(),
                    keyProviderID = entries.lastPayload("key-provider")?.runCatching {
                        // A key-provider payload that is not a JSON object yields a null ID rather
                        // than failing the listing.
                        Json.parseToJsonElement(decodeToString()).jsonObject
                    }?.getOrNull()?.str("id"),
                    mrKMS = entries.lastPayload("mr-kms")?.toHex(),
                    result = check(attestation, sealedKey, nonce),
                    quoteHex = attestation.str("intel_quote"),
                    advertisedReportData = attestation.str("report_data"),
                    nvidiaPayload = payloadString(attestation["nvidia_payload"]),
                    report = attestation,
                    osImageHash = info.str("os_image_hash"),
                )
            }),
            nonce = nonce,
        )
    }

    /** The last payload measured for [event] in register 3. */
    private fun List<Rtmr3Replay.Entry>.lastPayload(event: String): ByteArray? =
        lastOrNull { it.imr == 3 && it.event == event }?.payload

    /** A string primitive as its content, an object or array as JSON text. */
    private fun payloadString(v: JsonElement?): String? = when (v) {
        is JsonPrimitive -> if (v.isString) v.content else null
        is JsonObject, is JsonArray -> v.toString()
        else -> null
    }

    /**
     * Marks every clean enclave whose key provider or MR KMS differs from the
     * first enclave's as [Why.KEY_PROVIDER_DIFFERS].
     */
    fun sameKeyService(enclaves: List<Enclave>): List<Enclave> {
        // The first enclave is the reference even when it is itself a mismatch. An empty list
        // comes back unchanged.
        val first = enclaves.firstOrNull() ?: return enclaves
        // Only clean enclaves are re-marked, so an earlier mismatch reason is kept. Two null IDs
        // count as equal.
        return enclaves.map { e ->
            if (e.result == Result.Clean && (e.keyProviderID != first.keyProviderID || e.mrKMS != first.mrKMS))
                e.copy(result = Result.Mismatch(Why.KEY_PROVIDER_DIFFERS))
            else e
        }
    }

    /**
     * One trust scope per listed enclave. An enclave without a report or quote
     * gets a scope with no deploy log and no boot log.
     */
    fun trustScopes(
        listed: Listed,
        dcap: RecordDcapVerification,
        fetched: Map<Pair<String, String>, ComposeFileFetch> = emptyMap(),
        bodies: Map<DeployLog.Source, String> = emptyMap(),
        host: String? = null,
    ): List<NearTrustScope> = listed.enclaves.mapIndexed { i, enclave ->
        val report = enclave.report
        val quoteHex = enclave.quoteHex
        // The DCAP results are matched to enclaves by position. getOrNull gives null when that
        // list is shorter.
        if (report != null && !quoteHex.isNullOrEmpty())
            NearTrustScope.fromDcap(
                report,
                listed.nonce.orEmpty(),
                quoteHex,
                dcap.listed.getOrNull(i),
                dcap.listedManagers.getOrNull(i),
                fetched,
                bodies,
                host,
            )
        else
            NearTrustScope(
                DeployLogBinding.NotBound(DeployLogBinding.Reason.NO_LOG),
                BootLogReplay.Absent,
                null,
                emptyList(),
                LauncherIndex.NotChecked,
            )
    }

    /**
     * Checks run in a fixed order and the first failure decides the reason. A wrong key is
     * reported before the quote is even verified.
     */
    fun check(c: JsonObject, sealedKey: ByteArray, nonceHex: String): Result {
        // A missing or non-string key counts as KEY_DIFFERS, the same as a wrong one.
        val key = hex(c["signing_public_key"]) ?: return Result.Mismatch(Why.KEY_DIFFERS)
        if (!key.contentEquals(sealedKey)) return Result.Mismatch(Why.KEY_DIFFERS)

        val quote = c.str("intel_quote") ?: return Result.Mismatch(Why.QUOTE_INVALID)
        // A verifier that throws is treated the same as an unverified quote.
        val verified = runCatching { TdxQuoteVerifier.verify(quote) }
            .getOrNull()?.takeIf { it.isVerified }
            ?: return Result.Mismatch(Why.QUOTE_INVALID)

        val reportData = verified.measurements.reportData
        // The 64-byte minimum keeps both copyOfRange calls in range. Bytes 0..31 must equal the
        // signing key and bytes 32..63 the nonce, so a key that is not 32 bytes never matches.
        if (reportData.size < 64 || !reportData.copyOfRange(0, 32).contentEquals(key))
            return Result.Mismatch(Why.KEY_NOT_IN_QUOTE)

        // Without the nonce check a replayed quote passes every other check here.
        val nonce = nonceHex.hexBytes() ?: return Result.Mismatch(Why.NONCE)
        // A nonce that does not decode to exactly 32 bytes can never match this slice.
        if (!reportData.copyOfRange(32, 64).contentEquals(nonce)) return Result.Mismatch(Why.NONCE)

        // The advertised report_data is passed through as given and may be null.
        if (QuoteChecks.failure(quote, c.str("report_data")) != null) return Result.Mismatch(Why.QUOTE_POLICY)

        // mrConfigId commits the app compose; the one this attestation carries
        // must hash to it.
        val info = c["info"].obj()
        val tcb = info.tcbInfoObj()
        val appCompose = tcb?.str("app_compose")
        // The hash is taken over the compose text exactly as carried, so any reformatting changes
        // it.
        if (appCompose == null ||
            !QuoteChecks.mrConfigCommits(verified.measurements.mrConfigId, AttestationRecord.sha256Hex(appCompose))
        ) return Result.Mismatch(Why.MR_CONFIG)

        // Replays the event log against the quote's RTMR3.
        if (Rtmr3Replay.check(tcb, quote, info.str("os_image_hash")) is BindingCheck.Failed)
            // Only a Failed replay rejects; every other outcome of the replay passes.
            return Result.Mismatch(Why.BOOT_LOG)

        return Result.Clean
    }

    /** `tcb_info` as an object, whether it is given inline or as a JSON string. */
    private fun JsonObject?.tcbInfoObj(): JsonObject? = when (val t = this?.get("tcb_info")) {
        is JsonObject -> t
        is JsonPrimitive -> t.contentOrNull?.let {
            // A tcb_info string that is not a JSON object gives null, which later fails as
            // MR_CONFIG.
            runCatching { Json.parseToJsonElement(it).jsonObject }.getOrNull()
        }
        else -> null
    }

    private fun JsonElement?.obj(): JsonObject? = this as? JsonObject

    /**
     * Numbers, booleans and JSON null are not read as strings.
     */
    private fun JsonObject?.str(k: String): String? =
        (this?.get(k) as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    private fun hex(v: JsonElement?): ByteArray? =
        (v as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull?.hexBytes()

    private fun String.hexBytes(): ByteArray? {
        // The 0x prefix is optional.
        val s = removePrefix("0x")
        return s.hexToBytesOrNull()
    }
}
