/*
 * Fetches the NRAS JWKS bytes over HTTP and keeps the last successful response with its fetch
 * time. jwks returns that copy for up to an hour unless refresh is set, and otherwise fetches
 * again, all under one mutex.
 */
package ai.galdator.confidential

import ai.galdator.providers.GaldatorHttp
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Production [NrasKeySource]: NVIDIA's public NRAS JWKS, cached for an hour unless a refresh is
 *  asked for. */
object LiveNrasKeys : NrasKeySource {
    const val URL = "https://nras.attestation.nvidia.com/.well-known/jwks.json"
    /**
     * Holding the lock across the fetch makes other callers wait, so one without refresh then gets
     * the copy just cached.
     */
    private val lock = Mutex()
    private var cached: Pair<ByteArray, Long>? = null
    private val client by lazy {
        GaldatorHttp.builder().callTimeout(60, TimeUnit.SECONDS).build()
    }

    override suspend fun jwks(refresh: Boolean): ByteArray = lock.withLock {
        val c = cached
        if (!refresh && c != null && System.currentTimeMillis() - c.second < 3_600_000L) return c.first
        val bytes = withContext(Dispatchers.IO) {
            val req = Request.Builder().url(URL).get().build()
            client.newCall(req).execute().use { r ->
                if (r.code != 200) throw IOException("HTTP ${r.code} from NRAS JWKS")
                r.body.bytes()
            }
        }
        cached = bytes to System.currentTimeMillis()
        bytes
    }
}
