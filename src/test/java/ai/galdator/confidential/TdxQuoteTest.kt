/*
 * Builds v4 TDX quotes byte by byte and checks parsing, the refusal of unsigned quotes,
 * report-data binding of a model key and nonce, and RTMR3 replay of a boot event log. quote() lays
 * out a 48-byte header, the 584-byte report body and a signature section. Its hex output goes to
 * QuoteParser, TdxQuoteVerifier and Rtmr3Replay. Because no quote here carries a real signature,
 * the checks of AttestationRecord's binding flags show which ones depend only on report data and
 * which also need a verified quote.
 */
package ai.galdator.confidential

import java.security.MessageDigest
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class TdxQuoteTest {

    /** A v4 TDX quote: header, the 584-byte TD report body, and a signature section with an empty PEM chain. */
    private fun quote(reportData: ByteArray, rtmr3: ByteArray = ByteArray(48)): ByteArray {
        // Only these three header bytes are set and the rest stay zero; the test below expects the
        // parser to read this as a TDX header.
        val header = ByteArray(48).also { it[0] = 4; it[2] = 2; it[4] = 0x81.toByte() }
        // Body offsets: MRTD at 136 until 184 (48 bytes), RTMR3 at 472 (48 bytes), report data at
        // 520 (64 bytes, ending exactly at 584).
        val body = ByteArray(584).also {
            it.fill(0x11, 136, 184) // mrtd
            rtmr3.copyInto(it, 472)
            reportData.copyInto(it, 520)
        }
        // 134 = two 64-byte fields plus 6 bytes. Only the first byte of the 4-byte size field is
        // written, which is enough for 134. All other section bytes stay zero.
        val sigSize = 64 + 64 + 6
        val signature = ByteArray(4 + sigSize).also { it[0] = sigSize.toByte(); it[4 + 128] = 5 }
        return header + body + signature
    }

    /**
     * Digest by JCA name, used for both the SHA-256 compose hash and the SHA-384 event and RTMR
     * values.
     */
    private fun sha(alg: String, data: ByteArray) = MessageDigest.getInstance(alg).digest(data)

    @Test
    fun parsesTheQuoteAndBindsTheModelKeyAndNonceThroughItsReportData() {
        val key = ByteArray(32) { 7 }
        val nonce = ByteArray(32) { 9 }.toHex()
        // Report data is the 32-byte key followed by the 32 nonce bytes, filling all 64 bytes.
        val hex = quote(key + nonce.hexToBytes()).toHex()

        val parsed = QuoteParser.parseHex(hex)
        assertTrue(parsed.header.isTdx)
        assertArrayEquals(ByteArray(48) { 0x11 }, parsed.body.mrtd)
        // A quote made here carries no Intel signature, so it never counts as verified.
        val verification = TdxQuoteVerifier.verify(hex)
        // Unverified, yet the result still carries the parsed measurements the record reads below.
        assertFalse(verification.isVerified)

        val bound = AttestationRecord.preview.copy(
            modelEd25519PubKey = key, modelQuoteVerification = verification, modelNonce = nonce,
        )
        assertEquals(true, bound.e2eeKeyInModelReportData)
        assertEquals(true, bound.nonceEchoed)
        // Key and nonce both sit in the report data, but the key counts as bound to the TEE only
        // with a verified quote, so this flag stays false.
        assertEquals(false, bound.e2eeKeyBoundToModelTEE)
        // Another key, or a replayed quote for another nonce, doesn't bind.
        assertEquals(false, bound.copy(modelEd25519PubKey = ByteArray(32) { 8 }).e2eeKeyInModelReportData)
        // A nonce that differs from the one in report data reads as not echoed, as a replayed
        // quote would.
        assertEquals(false, bound.copy(modelNonce = ByteArray(32).toHex()).nonceEchoed)
    }

    @Test
    fun replaysTheBootLogToTheQuotesRtmr3() {
        val appCompose = """{"docker_compose_file":"services: {}"}"""
        val osImage = ByteArray(32) { 3 }
        // Each event digest is SHA-384 over four fixed bytes, then ":name:", then the payload.
        fun event(name: String, payload: ByteArray) = Rtmr3Replay.Entry(
            3, 0x08000001, sha("SHA-384", byteArrayOf(1, 0, 0, 8) + ":$name:".toByteArray() + payload), name, payload,
        )
        val entries = listOf(event("compose-hash", sha("SHA-256", appCompose.toByteArray())), event("os-image-hash", osImage))
        // RTMR3 replay: start from 48 zero bytes and, for each entry in log order, set value =
        // SHA-384(value || digest).
        val rtmr3 = sha("SHA-384", sha("SHA-384", ByteArray(48) + entries[0].digest) + entries[1].digest)
        // The compose argument goes into app_compose, while compose_hash and the log keep the hash
        // of the original text, so passing other text yields a mismatch.
        fun tcbInfo(compose: String) = buildJsonObject {
            put("app_compose", compose)
            put("compose_hash", entries[0].payload.toHex())
            put("event_log", buildJsonArray {
                entries.forEach { e ->
                    add(buildJsonObject {
                        put("imr", 3); put("event_type", e.eventType); put("digest", JsonPrimitive(e.digest.toHex()))
                        put("event", e.event); put("event_payload", e.payload.toHex())
                    })
                }
            })
        }

        // This quote's RTMR3 is the replayed value, so the log matches it; report data is
        // irrelevant here and left zero.
        val node = quote(ByteArray(64), rtmr3).toHex()
        assertTrue(Rtmr3Replay.check(tcbInfo(appCompose), node, osImage.toHex()) is BindingCheck.Verified)
        // A log that doesn't replay to the quote's RTMR3, or a launch config other than the measured one, fails.
        val otherNode = quote(ByteArray(64), ByteArray(48)).toHex()
        assertTrue(Rtmr3Replay.check(tcbInfo(appCompose), otherNode, osImage.toHex()) is BindingCheck.Failed)
        // A changed app_compose no longer hashes to the logged compose hash, which must fail with
        // COMPOSE_MISMATCH in particular.
        assertEquals(
            BindingCheck.Failed(Rtmr3Replay.COMPOSE_MISMATCH),
            Rtmr3Replay.check(tcbInfo("""{"docker_compose_file":"other"}"""), node, osImage.toHex()),
        )
    }
}
