package ai.galdator.inference

import ai.galdator.confidential.TeeContext

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Request

/**
 * Fetches the signature for [chatId] signed with [algo], returning the HTTP
 * status and the raw body.
 *
 * Sends the API key only when one is set.
 */
internal class SignatureFetch(
    private val ctx: TeeContext,
    private val chatId: String,
    private val algo: String,
    private val transport: OpenAiTransport,
) {
    fun fetch(): Pair<Int, ByteArray> {
        // Trimming keeps a base URL ending in '/' from producing a double slash; toHttpUrl throws
        // IllegalArgumentException on an unparsable URL.
        val url =
            (ctx.baseUrl.trimEnd('/') + "/signature/$chatId")
                .toHttpUrl()
                .newBuilder()
                .addQueryParameter("model", ctx.model)
                .addQueryParameter("signing_algo", algo)
                .build()

        val request =
            Request
                .Builder()
                .url(url)
                .get()
                .apply {
                    if (ctx.apiKey.isNotEmpty()) header("Authorization", "Bearer ${ctx.apiKey}")
                }.build()

        // Blocks the calling thread. A non-2xx status is returned, not thrown; use closes the
        // response either way.
        transport.client.newCall(request).execute().use { res ->
            return res.code to res.body.bytes()
        }
    }
}

/** One signature fetch through [transport]'s client: the HTTP status and the raw body. */
internal fun fetchSignatureBody(ctx: TeeContext, chatId: String, algo: String, transport: OpenAiTransport): Pair<Int, ByteArray> =
    SignatureFetch(ctx, chatId, algo, transport).fetch()
