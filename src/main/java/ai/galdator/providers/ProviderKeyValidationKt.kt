/*
 * Checks an API key for one of three providers by sending one authenticated GET and turning the
 * HTTP status into a ValidationResult. validate picks the URL and auth header for the endpoint,
 * then calls the injectable fetch. By default that fetch is liveStatusFetch, which shares one
 * lazily built client with a 10-second call timeout. validate then maps the returned code.
 */
@file:JvmName("ProviderKeyValidationKt")

package ai.galdator.providers

import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

const val BRAVE_WEB_SEARCH_URL = "https://api.search.brave.com/res/v1/web/search"

/**
 * Built on first use and reused by every liveStatusFetch call; callTimeout bounds the whole call,
 * from connect through response, at 10 seconds.
 */
private val validatorClient: OkHttpClient by lazy {
    GaldatorHttp.builder()
        .callTimeout(10, TimeUnit.SECONDS)
        .build()
}

/**
 * Fetch a GET; return only the HTTP status code. Runs on [Dispatchers.IO].
 */
val liveStatusFetch: suspend (url: String, headers: Map<String, String>) -> Int = { url, headers ->
    withContext(Dispatchers.IO) {
        val request = Request.Builder()
            .url(url)
            .get()
            .apply { headers.forEach { (n, v) -> header(n, v) } }
            .build()
        // use closes the response so its connection is released; only the status code is read,
        // never the body.
        validatorClient.newCall(request).execute().use { it.code }
    }
}

/** Validate a candidate key with an authenticated GET against the provider and map the status. */
suspend fun ProviderKeyValidator.validate(
    key: String,
    endpoint: ProviderKeyValidator.Endpoint,
    fetch: suspend (url: String, headers: Map<String, String>) -> Int = liveStatusFetch
): ProviderKeyValidator.ValidationResult {
    val (url, headers) = when (endpoint) {
        ProviderKeyValidator.Endpoint.NEAR_AI ->
            NEAR_AI_MODELS_URL to mapOf("Authorization" to "Bearer $key")
        ProviderKeyValidator.Endpoint.OPEN_ROUTER ->
            OPEN_ROUTER_AUTH_KEY_URL to mapOf("Authorization" to "Bearer $key")
        // Brave takes the key in the X-Subscription-Token header.
        ProviderKeyValidator.Endpoint.BRAVE_SEARCH ->
            "$BRAVE_WEB_SEARCH_URL?q=test&count=1" to mapOf("X-Subscription-Token" to key)
    }
    // Any exception other than cancellation, such as a timeout or unreachable host, becomes
    // OTHER_FAILURE instead of propagating.
    val code = try {
        fetch(url, headers)
    } catch (e: CancellationException) {
        throw e // never swallow task cancellation
    } catch (e: Exception) {
        return ProviderKeyValidator.ValidationResult.OTHER_FAILURE
    }
    // Example: a 403 maps to UNAUTHORIZED just like 401, while a 500 or 404 falls to
    // OTHER_FAILURE.
    return when (code) {
        200 -> ProviderKeyValidator.ValidationResult.SUCCESS
        401, 403 -> ProviderKeyValidator.ValidationResult.UNAUTHORIZED
        402 -> ProviderKeyValidator.ValidationResult.PAYMENT_REQUIRED
        429 -> ProviderKeyValidator.ValidationResult.RATE_LIMITED
        else -> ProviderKeyValidator.ValidationResult.OTHER_FAILURE
    }
}
