package ai.galdator.providers

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

/**
 * Stores string values in [dir], encrypted with [SecretCipher], one file per
 * key. File names are the hex SHA-256 hash of the key.
 */
public class Keystore(
    private val dir: File,
    private val cipher: SecretCipher,
    private val warn: (String) -> Unit = {},
) {

    private fun fileFor(key: String): File {
        // Hashing maps any key to a fixed 64-character hex name with no path separators. Two keys
        // share a file only if their SHA-256 digests collide.
        val digest = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
        // "%02x" pads each byte to two digits and prints negative bytes unsigned, so 0x0a becomes
        // "0a" and -1 becomes "ff".
        val hex = digest.joinToString("") { "%02x".format(it) }
        return File(dir, "$hex.bin")
    }

    public fun save(value: String, key: String) {
        if (key.isEmpty()) throw KeystoreException.InvalidInput("key must not be empty")
        if (value.isEmpty()) throw KeystoreException.InvalidInput("value must not be empty")
        try {
            // Encrypting first means a cipher failure leaves nothing written to disk.
            val sealed = cipher.encrypt(value.toByteArray(Charsets.UTF_8))
            dir.mkdirs()
            val target = fileFor(key)
            // Write to a temp file in the same directory, then rename over
            // the destination. Files.move with ATOMIC_MOVE replaces
            // atomically; a write interrupted before the move leaves the
            // previous value intact.
            val tmp = File(dir, target.name + ".tmp")
            tmp.writeBytes(sealed)
            Files.move(
                tmp.toPath(), target.toPath(),
                StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE,
            )
        } catch (e: KeystoreException) {
            // Rethrown as is, so a KeystoreException is never wrapped in SaveFailed.
            throw e
        } catch (e: Exception) {
            throw KeystoreException.SaveFailed(e)
        }
    }

    public fun load(key: String): String? {
        // Unlike save, load never throws on bad input. An empty key, a missing file or a failed
        // decrypt all return null.
        if (key.isEmpty()) {
            warn("Attempted to load with empty key")
            return null
        }
        val target = fileFor(key)
        if (!target.exists()) return null
        return try {
            String(cipher.decrypt(target.readBytes()), Charsets.UTF_8)
        } catch (e: Exception) {
            // Unreadable or undecryptable entry: warn and leave it in place.
            warn("Keystore load failed for an account: " + e.javaClass.simpleName)
            null
        }
    }

    @Throws(KeystoreException.DeleteFailed::class)
    public fun delete(key: String) {
        // Deleting a missing entry is a no-op. An empty key is not rejected here.
        val target = fileFor(key)
        if (!target.exists()) return
        try {
            Files.delete(target.toPath())
        } catch (e: Exception) {
            throw KeystoreException.DeleteFailed(e)
        }
    }
}
