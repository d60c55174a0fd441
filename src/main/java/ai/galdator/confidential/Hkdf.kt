/*
 * Derives outLen bytes by HKDF-SHA256, extract then expand. Salt and info go to the generator
 * unchanged, and expand allows at most 255 SHA-256 blocks, which is 8160 bytes.
 */
package ai.galdator.confidential

import org.bouncycastle.crypto.digests.SHA256Digest
import org.bouncycastle.crypto.generators.HKDFBytesGenerator
import org.bouncycastle.crypto.params.HKDFParameters

/** HKDF (RFC 5869) through Bouncy Castle. */
internal object Hkdf {
    fun sha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, outLen: Int): ByteArray {
        val generator = HKDFBytesGenerator(SHA256Digest())
        generator.init(HKDFParameters(ikm, salt, info))
        return ByteArray(outLen).also { generator.generateBytes(it, 0, outLen) }
    }
}
