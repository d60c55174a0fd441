package ai.galdator.confidential

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.bouncycastle.math.ec.rfc8032.Ed25519
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test

class E2EEStreamCodecTest {

    // The model's Ed25519 identity, as the enclave would hold it.
    private val modelSeed = ByteArray(32) { (it + 1).toByte() }
    private val modelPub = ByteArray(32).also { Ed25519.generatePublicKey(modelSeed, 0, it, 0) }

    @Test
    fun sealsTheRequestToTheModelAndOpensOnlyAnUntamperedReply() {
        val codec = E2EEStreamCodec(E2EEPeer(modelPub))
        val body = """{"model":"m","messages":[{"role":"user","content":"hello enclave"}]}""".toByteArray()

        // The request leaves with its content sealed; the model opens it with its own key.
        val sealed = Json.parseToJsonElement(codec.encryptedBodyIfChanged(body)!!.decodeToString()).jsonObject
        val content = sealed["messages"]!!.jsonArray[0].jsonObject["content"]!!.jsonPrimitive.content
        assertNotEquals("hello enclave", content)
        val opened = E2EEEnvelope.open(content.hexToBytes(), Ed25519ToX25519.privateKey(modelSeed))
        assertEquals("hello enclave", opened.decodeToString())
        assertEquals("2", codec.headers["X-Encryption-Version"])

        // The model seals its reply to the client key named in the headers.
        val clientX25519 = Ed25519ToX25519.publicKey(codec.headers.getValue("X-Client-Pub-Key").hexToBytes())
        val reply = E2EEEnvelope.seal("hi there".toByteArray(), clientX25519)
        assertEquals("hi there", codec.decryptField(reply.toHex()))

        // One flipped ciphertext bit and the field is refused.
        val tampered = reply.copyOf().also { it[it.size - 1] = (it[it.size - 1].toInt() xor 1).toByte() }
        assertNull(codec.decryptField(tampered.toHex()))

        // The envelope's XChaCha subkey is the one the server's libsodium derives
        // (draft-irtf-cfrg-xchacha-03, 2.2.1).
        val key = ByteArray(32) { it.toByte() }
        val nonce = "000000090000004a0000000031415927".hexToBytes()
        assertArrayEquals(
            "82413b4227b27bfed30e42508a877d73a0f9e4d58a74a853c12ec41326d3ecdc".hexToBytes(),
            XChaChaPoly.hChaCha20(key, nonce),
        )
    }
}
