/*
 * Runs GET and HEAD requests with caller-supplied headers on the IO dispatcher and packs the
 * status, flattened headers and body into a ProvenanceResponse. Any status code, including
 * non-2xx, is returned rather than thrown, so callers must check it.
 */
package ai.galdator.confidential

import ai.galdator.providers.GaldatorHttp
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * OkHttp-backed [ProvenanceHttp]. Uses a 30s call timeout and no
 * auto-retry. Response header names are lower-cased.
 */
class OkHttpProvenanceHttp(
    private val client: OkHttpClient = GaldatorHttp.builder()
        .callTimeout(30, TimeUnit.SECONDS)
        .build(),
) : ProvenanceHttp {

    override suspend fun get(url: String, headers: Map<String, String>): ProvenanceResponse =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url).get().also {
                // header replaces any earlier value under the same name, so each map entry sets
                // one header.
                for ((k, v) in headers) it.header(k, v)
            }.build()
            // Names are lower-cased for case-free lookup, and header(name) yields only the last
            // value of a repeated header.
            client.newCall(req).execute().use { resp ->
                val flat = resp.headers.names().associate { name ->
                    name.lowercase() to (resp.header(name) ?: "")
                }
                ProvenanceResponse(resp.code, flat, resp.body!!.bytes())
            }
        }

    override suspend fun head(url: String, headers: Map<String, String>): ProvenanceResponse =
        withContext(Dispatchers.IO) {
            val req = Request.Builder().url(url).head().also {
                for ((k, v) in headers) it.header(k, v)
            }.build()
            client.newCall(req).execute().use { resp ->
                val flat = resp.headers.names().associate { name ->
                    name.lowercase() to (resp.header(name) ?: "")
                }
                // A HEAD response has no body, so the body field is an empty array.
                ProvenanceResponse(resp.code, flat, ByteArray(0))
            }
        }
}
