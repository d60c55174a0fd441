package ai.galdator.providers

import kotlin.jvm.Volatile

/**
 * Answers "is a key stored for this account?" without loading it on every
 * question: [Keystore.load] returns the plaintext, so the first answer is
 * cached and later saves and deletes update it.
 */
class KeyPresence(
    private val keystore: Keystore,
    private val account: String,
) {
    @Volatile private var known: Boolean? = null

    /** Whether a non-blank key sits at the account. */
    fun has(): Boolean = known
        ?: ((keystore.load(account)?.isNotBlank()) == true).also { known = it }

    /** Save the key; the save itself makes the cached answer true. */
    fun save(value: String) {
        keystore.save(value, account)
        // The flag is set only after the save returns, so a save that throws leaves the cached
        // answer as it was.
        known = true
    }

    /** Delete the key, caching the answer false. */
    @Throws(KeystoreException.DeleteFailed::class)
    fun delete() {
        keystore.delete(account)
        // If delete throws DeleteFailed, this line is skipped and the previous answer stays
        // cached.
        known = false
    }
}
