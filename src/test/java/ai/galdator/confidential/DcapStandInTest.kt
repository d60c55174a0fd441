package ai.galdator.confidential

import com.daldevel.dcapqvl.DcapException
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Issue 4: DCAP quote verification through DcapVerifier over AndroidDcapQvl and the dcap-qvl stand-in. */
class DcapStandInTest {
    private val now = 1_750_000_000L // 2025-06-15
    private val mrConfigId = ByteArray(48) { (0xA0 + it).toByte() }
    private val reportData = ByteArray(64) { (it + 1).toByte() }

    /** A TDX v4 quote: the header, the TD 1.0 report body at Intel's offsets, an empty signature section. */
    private val quote = ByteArray(48 + 584 + 4).also { q ->
        q[0] = 4; q[2] = 2; q[4] = 0x81.toByte() // version 4, ECDSA P-256 key, TDX
        q[8] = 8; q[10] = 13 // QE SVN, PCE SVN
        for (i in 0 until 16) q[48 + i] = 3 // TEE_TCB_SVN
        mrConfigId.copyInto(q, 48 + 184)
        reportData.copyInto(q, 48 + 520)
    }

    private fun level(svn: Int, status: String, vararg advisories: String): String {
        val components = List(16) { """{"svn":$svn}""" }.joinToString(",")
        val ids = advisories.joinToString(",") { "\"$it\"" }
        return """{"tcb":{"pcesvn":13,"tdxtcbcomponents":[$components]},"tcbStatus":"$status","advisoryIDs":[$ids]}"""
    }

    /** Collateral as IntelPcsCollateralProvider assembles it: a flat object of strings, TCB info and QE identity as JSON text. */
    private val collateralJson: ByteArray = run {
        val window = """"issueDate":"2025-01-01T00:00:00Z","nextUpdate":"2030-01-01T00:00:00Z""""
        val tcbInfo = """{"id":"TDX","version":3,$window,"tcbLevels":[${level(4, "UpToDate")},${level(3, "OutOfDate", "INTEL-SA-00837")}]}"""
        val qeIdentity = """{"id":"TD_QE","version":2,$window,"tcbLevels":[{"tcb":{"isvsvn":4},"tcbStatus":"UpToDate"}]}"""
        val fields = mapOf("tcb_info" to tcbInfo, "tcb_info_signature" to "00", "qe_identity" to qeIdentity, "qe_identity_signature" to "00")
        JsonObject(fields.mapValues { JsonPrimitive(it.value) }).toString().toByteArray()
    }

    private val verifier = DcapVerifier(object : CollateralProvider {
        override suspend fun collateralJson(rawQuote: ByteArray) = collateralJson
    }, AndroidDcapQvl)

    @Test
    fun verifiesTdxQuoteAgainstCollateral() {
        val result = runBlocking { verifier.verify(quote.toHexString(), now) } as DcapVerification.Verified
        assertEquals(DcapTcbStatus.OUT_OF_DATE, result.tcbStatus)
        assertEquals(mrConfigId.toHexString(), result.mrConfigIdHex.lowercase())
        assertEquals(reportData.toHexString(), result.reportDataHex.lowercase())
    }

    @Test
    fun refusesTruncatedQuote() {
        val truncated = quote.copyOf(300)
        assertThrows(DcapException.Parse::class.java) { AndroidDcapQvl.verify(truncated, collateralJson, now) }
        assertTrue(runBlocking { verifier.verify(truncated.toHexString(), now) } is DcapVerification.Failed)
    }
}
