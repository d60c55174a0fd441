// STAND-IN: not the platform's AndroidKeyStore. Robolectric has no "AndroidKeyStore" JCA provider,
// so the tests and the Robolectric launcher register this one under that name. It keeps keys in
// memory (not in secure hardware) and does real AES-GCM and HMAC through the JDK's own ciphers:
// the keys it makes are plain SecretKeySpecs that Cipher and Mac accept.
package ai.galdator.stubs.keystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "in-memory stand-in for the AndroidKeyStore provider") {

    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
        put("KeyGenerator.HmacSHA256", HmacSha256Generator::class.java.name)
    }

    /** The keystore view: every alias the generators made, shared by all instances. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = created[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            keys[alias] = key as SecretKey
            created[alias] = Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("AndroidKeyStore takes no encoded keys")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("the stand-in keeps secret keys only")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
            created.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("AndroidKeyStore is not stored to a stream")
        // Like the platform's, loading takes no stream: the keys are already there.
        override fun engineLoad(stream: InputStream?, password: CharArray?) = Unit
    }

    /** Makes a random key of the spec's size and keeps it under the spec's alias. */
    abstract class Generator(private val algorithm: String, private val defaultBits: Int) : KeyGeneratorSpi() {
        private var alias: String? = null
        private var bits = defaultBits
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw IllegalStateException("AndroidKeyStore keys need a KeyGenParameterSpec")

        override fun engineInit(keySize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = params as? KeyGenParameterSpec
                ?: throw java.security.InvalidAlgorithmParameterException("expected a KeyGenParameterSpec, got $params")
            alias = spec.keystoreAlias
            // -1 means "not set": the platform's default for the algorithm.
            bits = spec.keySize.takeIf { it > 0 } ?: defaultBits
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val target = alias ?: throw IllegalStateException("not initialised")
            val key = SecretKeySpec(ByteArray(bits / 8).also(random::nextBytes), algorithm)
            keys[target] = key
            created[target] = Date()
            return key
        }
    }

    class AesGenerator : Generator("AES", 128)

    class HmacSha256Generator : Generator("HmacSHA256", 256)

    companion object {
        const val NAME = "AndroidKeyStore"

        private val keys = ConcurrentHashMap<String, SecretKey>()
        private val created = ConcurrentHashMap<String, Date>()

        /**
         * Registers the stand-in as "AndroidKeyStore". A provider of that name loaded by another
         * class loader (an earlier Robolectric sandbox) is replaced, so the spec class matches.
         */
        @JvmStatic
        fun install() {
            val present = Security.getProvider(NAME)
            if (present?.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (present != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
