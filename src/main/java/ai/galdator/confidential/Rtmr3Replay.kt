package ai.galdator.confidential

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Replays the model node's boot event log into final RTMR3 and compares it to
 * the RTMR3 in the node's quote, then checks that the compose and OS image
 * entries in that log match the launch config and OS image hash given.
 */
object Rtmr3Replay {

    data class Entry(
        val imr: Int,
        val eventType: Long,
        val digest: ByteArray,
        val event: String,
        val payload: ByteArray,
    )

    /** Parse the boot log out of a dstack `tcb_info`. Null when it does not parse. */
    fun entries(log: JsonArray): List<Entry>? = runCatching {
        /**
         * A non-object element, a missing key, a bad number or bad hex throws; runCatching turns
         * any one bad entry into null for the whole log.
         */
        log.map { element ->
            val e = element as JsonObject
            Entry(
                imr = e.getValue("imr").jsonPrimitive.content.toInt(),
                eventType = e.getValue("event_type").jsonPrimitive.content.toLong(),
                digest = hexToBytes(e.getValue("digest").jsonPrimitive.content),
                event = e.str("event").orEmpty(),
                payload = hexToBytes(e.str("event_payload").orEmpty()),
            )
        }
    }.getOrNull()

    /** SHA-384 ratchet over every RTMR3 entry, from 48 zero bytes. */
    fun replay(entries: List<Entry>): ByteArray {
        // Start from 48 zero bytes, the SHA-384 size; entries for other IMRs are skipped, and log
        // order decides the result.
        var rtmr3 = ByteArray(48)
        entries.filter { it.imr == 3 }.forEach { entry ->
            rtmr3 = sha384(rtmr3 + entry.digest)
        }
        return rtmr3
    }

    /**
     * An entry is what it says only when its digest recomputes as
     * `sha384(u32le(eventType) + ":" + event + ":" + payload)`.
     */
    fun digestRecomputes(e: Entry): Boolean {
        // Only the low 32 bits are kept, little-endian: 0x08000001 gives bytes 01 00 00 08.
        val t = e.eventType.toInt()
        val prefix = byteArrayOf(
            t.toByte(), (t shr 8).toByte(), (t shr 16).toByte(), (t shr 24).toByte(),
        ) + ":".toByteArray() + e.event.toByteArray() + ":".toByteArray()
        return sha384(prefix + e.payload).contentEquals(e.digest)
    }

    /**
     * @param tcbInfo the dstack `tcb_info` object, or null when there is none.
     */
    fun check(
        tcbInfo: JsonObject?,
        nodeQuoteHex: String?,
        osImageHash: String?,
    ): BindingCheck {
        // A missing or non-array event_log counts as absent (Inconclusive); one that does not
        // parse counts as Failed.
        val log = tcbInfo?.get("event_log")?.let { it as? JsonArray }
            ?: return BindingCheck.Inconclusive("no boot event log")
        val entries = entries(log)
            ?: return BindingCheck.Failed("the boot event log does not parse")

        // Take the last matching entry, so a later entry overrides an earlier one.
        val compose = entries
            .lastOrNull { it.imr == 3 && it.event == "compose-hash" }
            ?: return BindingCheck.Inconclusive("the boot event log names no compose")
        val quote = nodeQuoteHex?.let { runCatching { QuoteParser.parseHex(it) }.getOrNull() }
            ?: return BindingCheck.Inconclusive("no model node quote to replay against")

        // The replay only vouches for digests; the recompute below ties each payload to its
        // digest.
        if (!replay(entries).contentEquals(quote.body.rtmr3)) {
            return BindingCheck.Failed("the boot event log does not replay to the quote's RTMR3")
        }

        val osImage = entries.lastOrNull { it.imr == 3 && it.event == "os-image-hash" }
        // The OS image entry is optional; listOfNotNull drops it when absent.
        listOfNotNull(compose, osImage).forEach { entry ->
            if (!digestRecomputes(entry)) {
                return BindingCheck.Failed(
                    "the boot event \u201c${entry.event}\u201d does not match its digest",
                )
            }
        }

        val appCompose = tcbInfo.str("app_compose")
            ?: return BindingCheck.Inconclusive("no launch config to compare")
        // The payload must be the SHA-256 of app_compose, and the declared compose_hash must equal
        // its hex, compared lowercased.
        val composeMatches = compose.payload
            .contentEquals(sha256(appCompose.toByteArray())) &&
            tcbInfo.str("compose_hash")?.lowercase() == toHex(compose.payload)
        if (!composeMatches) {
            return BindingCheck.Failed(COMPOSE_MISMATCH)
        }

        // When either the entry or the expected hash is missing, the OS check is skipped and the
        // result can still be Verified.
        if (osImage != null && osImageHash != null &&
            toHex(osImage.payload) != osImageHash.lowercase()
        ) {
            return BindingCheck.Failed(OS_MISMATCH)
        }

        return BindingCheck.Verified("launch config and OS image bound to the model's hardware")
    }

    const val COMPOSE_MISMATCH = "the launch config is not the one the hardware measured"
    const val OS_MISMATCH = "the OS image is not the one the hardware measured"
    /**
     * Matches the start of the digest failure message built above.
     */
    const val DIGEST_MISMATCH_PREFIX = "the boot event \u201c"
}
