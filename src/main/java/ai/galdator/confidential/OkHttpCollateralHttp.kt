package ai.galdator.confidential

import ai.galdator.providers.GaldatorHttp
import java.io.IOException
import java.net.URI
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-backed [CollateralHttpClient] built on a [GaldatorHttp] client
 * with a 30s call timeout.
 *
 * Throws [CollateralHttpException] on non-2xx and on network failure
 * (status -1). No retry here — the caller decides retry policy.
 */
class OkHttpCollateralHttp(
    private val client: OkHttpClient = GaldatorHttp.builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .build(),
) : CollateralHttpClient {

    override suspend fun get(url: String): Pair<ByteArray, Map<String, String>> =
        withContext(Dispatchers.IO) {
            // Used only to label errors; a URL without a host reports the whole URL instead.
            val host = URI(url).host ?: url
            val path = URI(url).path ?: ""
            val response = try {
                client.newCall(Request.Builder().url(url).get().build()).execute()
            } catch (e: IOException) {
                // Any I/O failure, including the 30s call timeout, surfaces as status -1, and no
                // response exists to close.
                throw CollateralHttpException(-1, host, path)
            }
            response.use { resp ->
                if (resp.code !in 200..299) {
                    throw CollateralHttpException(resp.code, URI(url).host ?: "", path)
                }
                val headers = HashMap<String, String>()
                for (name in resp.headers.names()) {
                    // For a repeated header only the last value is kept; names stay in the case
                    // the server sent.
                    resp.header(name)?.let { headers[name] = it }
                }
                resp.body!!.bytes() to headers
            }
        }
}
