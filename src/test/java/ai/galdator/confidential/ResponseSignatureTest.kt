/*
 * Checks that TEESignatureVerifier accepts a response signature only from the key the attestation
 * record binds, for both ECDSA and Ed25519. Each case starts from AttestationRecord.preview,
 * stores the signer's address or public key in the record and at the start of a verified quote's
 * report data, and signs one fixed text. The test expects Verified carrying the signer's identity,
 * and Unverified for a signature by any other key. A known signature from common Ethereum tooling
 * first pins down EthereumSignature.recoverAddress.
 */
package ai.galdator.confidential

import java.math.BigInteger
import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.ec.CustomNamedCurves
import org.bouncycastle.crypto.params.ECDomainParameters
import org.bouncycastle.crypto.params.ECPrivateKeyParameters
import org.bouncycastle.crypto.signers.ECDSASigner
import org.bouncycastle.crypto.signers.HMacDSAKCalculator
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.bouncycastle.util.BigIntegers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ResponseSignatureTest {

    private val body = """{"model":"zai-org/GLM-5.1-FP8","messages":[]}""".toByteArray()
    private val exchange = SignedExchange(listOf(body), "the answer")
    /**
     * Signed text of the form model:sha256hex(body):sha256hex(answer), built from the same body
     * and answer the exchange holds, so text and exchange agree in every case below.
     */
    private val text = "zai-org/GLM-5.1-FP8:${ContentBinding.sha256Hex(body)}:${ContentBinding.sha256Hex("the answer".toByteArray())}"

    /** A verified quote whose report data starts with [bound]. */
    private fun verifiedQuote(bound: ByteArray) =
        TdxVerificationResult(TdxMeasurements.stub(reportData = bound + ByteArray(64 - bound.size)), true, true, null)

    /**
     * One secp256k1 domain serves both signing and address derivation, so the two always agree.
     */
    private val secp256k1 = CustomNamedCurves.getByName("secp256k1")

    /**
     * Multiplies the generator by d and drops the leading format byte of the uncompressed point,
     * leaving 64 bytes of x and y. It then takes Keccak-256 of those bytes and keeps the last 20
     * bytes (12 until 32) as the 0x-prefixed address.
     */
    private fun address(d: BigInteger): String =
        "0x" + Keccak256.hash(secp256k1.g.multiply(d).normalize().getEncoded(false).copyOfRange(1, 65)).copyOfRange(12, 32).toHex()

    /** An EIP-191 `r || s || v` signature of [text] by [d]. */
    private fun ecdsaSign(d: BigInteger): String {
        // HMacDSAKCalculator picks k deterministically from d and the hash, so the same key and
        // text give the same signature on every run.
        val signer = ECDSASigner(HMacDSAKCalculator(SHA256Digest()))
        signer.init(true, ECPrivateKeyParameters(d, ECDomainParameters(secp256k1)))
        // The signature is over EthereumSignature.messageHash(text), not the raw text.
        // generateSignature returns r and s as a two-element array, taken apart here.
        val (r, s) = signer.generateSignature(EthereumSignature.messageHash(text))
        // Left-pads r and s to exactly 32 unsigned bytes each, so the signature is always 65 bytes
        // (32 + 32 + 1 recovery byte).
        fun fixed(n: BigInteger) = BigIntegers.asUnsignedByteArray(32, n)
        // The recovery id is the one of the two candidates that gives the signer back.
        return listOf(27, 28).map { (fixed(r) + fixed(s) + byteArrayOf(it.toByte())).toHex() }
            .first { EthereumSignature.recoverAddress(text, it) == address(d) }
    }

    @Test
    fun acceptsTheAttestedSignerAndRefusesAnother() {
        // ecrecover as Ethereum tooling does it (the web3.js `accounts.sign` example).
        assertEquals(
            "0x2c7536e3605d9c16a7a3d7b1898e529396a65c23",
            EthereumSignature.recoverAddress(
                "Some data",
                "0xb91467e570a6466aa9e9876cbcd013baba02900b8979d43fe208a4a4f339f5fd6007e74cd82e037b800186422fc2da167c747ef045e5d18a5f5d4300f8e1a0291c",
            ),
        )

        // ECDSA: the recovered signer must be the GPU node's attested address.
        val model = BigInteger("1234567890abcdef1234567890abcdef", 16)
        // The same 20 address bytes serve as gpuSigningAddress and as the start of the GPU quote's
        // report data, which verifiedQuote pads with zeros to 64 bytes.
        val attested = AttestationRecord.preview.copy(
            gpuSigningAddress = address(model), gpuQuoteVerification = verifiedQuote(address(model).removePrefix("0x").hexToBytes()),
        )
        assertEquals(
            ResponseVerification.Verified(address(model)),
            TEESignatureVerifier.evaluate(TEEMessageSignature(text, ecdsaSign(model), address(model), "ecdsa"), attested, exchange),
        )
        // Same text, but signed by another key: recovery gives another address, while the
        // signature still claims address(model), so the reason must be SignatureMismatch.
        val other = ecdsaSign(BigInteger("fedcba0987654321", 16))
        assertTrue(
            (TEESignatureVerifier.evaluate(TEEMessageSignature(text, other, address(model), "ecdsa"), attested, exchange)
                as ResponseVerification.Unverified).reason is ResponseVerification.UnverifiedReason.SignatureMismatch,
        )

        // Ed25519: the signature must be by the model key bound into the model quote.
        val seed = ByteArray(32) { 5 }
        // The Ed25519 public key for the 32-byte seed, written into pub.
        val pub = ByteArray(32).also { Ed25519.generatePublicKey(seed, 0, it, 0) }
        fun edSign(signingSeed: ByteArray) = ByteArray(64).also {
            Ed25519.sign(signingSeed, 0, text.toByteArray(), 0, text.toByteArray().size, it, 0)
        }.toHex()
        // The public key is both modelEd25519PubKey and the first 32 bytes of the model quote's
        // report data.
        val sealed = AttestationRecord.preview.copy(modelEd25519PubKey = pub, modelQuoteVerification = verifiedQuote(pub))
        assertEquals(
            ResponseVerification.Verified(pub.toHex()),
            TEESignatureVerifier.evaluate(TEEMessageSignature(text, edSign(seed), pub.toHex(), "ed25519"), sealed, exchange),
        )
        // A signature made with another seed but presented under pub must not verify; only
        // Unverified is checked, not its reason.
        assertTrue(
            TEESignatureVerifier.evaluate(
                TEEMessageSignature(text, edSign(ByteArray(32) { 6 }), pub.toHex(), "ed25519"), sealed, exchange,
            ) is ResponseVerification.Unverified,
        )
    }
}
