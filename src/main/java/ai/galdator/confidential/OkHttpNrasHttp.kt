/*
 * Sends bytes as a JSON POST through a GaldatorHttp-built OkHttp client with a 60s call timeout.
 * The blocking execute runs on the IO dispatcher so the caller's thread is not tied up.
 */
package ai.galdator.confidential

import ai.galdator.providers.GaldatorHttp
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * OkHttp-backed [NrasHttpClient]. Posts the given bytes as JSON and
 * returns the response body; a non-2xx status throws `IOException`.
 */
class OkHttpNrasHttp(
    private val client: OkHttpClient = GaldatorHttp.builder()
        .callTimeout(60, TimeUnit.SECONDS)
        .build(),
) : NrasHttpClient {

    override suspend fun post(url: String, body: ByteArray): ByteArray = withContext(Dispatchers.IO) {
        val req = Request.Builder()
            .url(url)
            .post(body.toRequestBody("application/json".toMediaType()))
            .header("Content-Type", "application/json")
            .build()
        // use closes the response on every path, including the non-2xx throw.
        client.newCall(req).execute().use { resp ->
            if (resp.code !in 200..299) {
                // Only the status code goes into the message. The error response body is never
                // read.
                throw IOException("HTTP ${resp.code} from NRAS")
            }
            resp.body!!.bytes()
        }
    }
}
