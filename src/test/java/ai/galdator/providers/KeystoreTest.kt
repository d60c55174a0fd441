package ai.galdator.providers

import ai.galdator.stubs.keystore.AndroidKeyStoreStandIn
import android.app.Application
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class KeystoreTest {
    @get:Rule val tmp = TemporaryFolder()

    @Before fun keystore() = AndroidKeyStoreStandIn.install()

    @Test fun keyIsSealedOnDiskAndReadsBack() {
        val secret = "sk-or-v1-0123456789abcdef"
        Keystore(tmp.root, AndroidKeystoreCipher()).save(secret, "provider:openrouter")

        // Saving one key leaves exactly one file in the folder.
        val file = tmp.root.listFiles()!!.single()
        // ISO-8859-1 maps each byte to one character, so the search covers the file's raw bytes.
        assertFalse(String(file.readBytes(), Charsets.ISO_8859_1).contains(secret))
        // A new store and cipher find the key again through the platform keystore.
        val again = Keystore(tmp.root, AndroidKeystoreCipher())
        assertEquals(secret, again.load("provider:openrouter"))
        again.delete("provider:openrouter")
        assertNull(again.load("provider:openrouter"))
    }

    @Test fun sessionAffinityHmacIsStablePerMessage() {
        val hmac = androidKeystoreHmac()
        val a = hmac("thread-1".toByteArray())!!
        assertEquals(32, a.size)
        // A second androidKeystoreHmac() gives the same output, so both use the same stored key.
        assertArrayEquals(a, androidKeystoreHmac()("thread-1".toByteArray()))
        assertFalse(a.contentEquals(hmac("thread-2".toByteArray())!!))
    }
}
