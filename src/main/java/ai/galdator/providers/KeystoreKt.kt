package ai.galdator.providers

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.Mac
import javax.crypto.SecretKey

/**
 * Returns an HMAC-SHA256 function keyed by an AndroidKeyStore key under
 * [alias], generated on first use. Any failure makes the function return
 * null.
 */
public fun androidKeystoreHmac(alias: String = "ai.galdator.sessionAffinity"): (ByteArray) -> ByteArray? = { message ->
    runCatching {
        // An AndroidKeyStore must be loaded before use. A fresh instance is opened on every call.
        val ks = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // An existing key under the alias is reused. A new key is generated only when none is
        // found or it is not a SecretKey.
        val key = ks.getKey(alias, null) as? SecretKey ?: run {
            val gen = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore",
            )
            gen.init(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                    // No per-use authentication.
                    .setUserAuthenticationRequired(false)
                    .build(),
            )
            gen.generateKey()
        }
        Mac.getInstance("HmacSHA256").run {
            init(key)
            doFinal(message)
        }
    }.getOrNull()
}
