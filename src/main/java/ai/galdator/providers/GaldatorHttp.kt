package ai.galdator.providers

import java.io.IOException
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * The OkHttp client for galdator network calls. Built on a shared base so
 * connections and thread pools are shared, but each built client goes through a
 * builder that enforces:
 *  - no cleartext, except to a private host.
 *  - no redirect between https and http.
 *  - key headers stay on the host and port of the call's original request.
 */
object GaldatorHttp {
    /**
     * Refuse cleartext to anything public. Plain http only survives to a private
     * host; everything else is turned down with [IOException]. Applies
     * to every request of every client built through [builder].
     */
    val cleartextGate: Interceptor = Interceptor { chain ->
        val url = chain.request().url
        // The check uses only the URL, before any connection. A public host over http fails the
        // call instead of being upgraded.
        if (!url.isHttps && !Provider.isPrivateHost(url.host)) {
            throw IOException("CLEARTEXT communication to ${url.host} not permitted: galdator uses plain http only to a private host (your LAN, Tailscale, .local or this device)")
        }
        chain.proceed(chain.request())
    }

    /**
     * Strip credential headers from any request whose host or port differs from the
     * call's original request, as after a redirect.
     */
    val keyHeadersStayHome: Interceptor = Interceptor { chain ->
        val request = chain.request()
        // This is the request the call began with, so after a redirect each new hop is compared
        // with the first URL.
        val callUrl = chain.call().request().url
        if (!(request.url.host.equals(callUrl.host, ignoreCase = true) &&
                request.url.port == callUrl.port)
        ) {
            val keyish = CredentialHeaders.all()
            val stripped = request.newBuilder()
            // Names are lowercased before the lookup, so only lowercase entries in
            // CredentialHeaders.all() ever match.
            request.headers.names()
                .filter { it.lowercase() in keyish }
                .forEach(stripped::removeHeader)
            // Only the matching headers are removed; the method, body and other headers go on
            // unchanged.
            chain.proceed(stripped.build())
        } else {
            chain.proceed(request)
        }
    }

    /**
     * The shared base, created once. `newBuilder()` off the base reuses its
     * pools for every client built through [builder].
     */
    private val shared: OkHttpClient by lazy { OkHttpClient() }

    /**
     * The gate as a builder. Redirects are followed (OkHttp's default), except
     * between https and http.
     *
     * ```kotlin
     * val client = GaldatorHttp.builder()
     *     .connectTimeout(10, TimeUnit.SECONDS)
     *     .build()
     * ```
     */
    fun builder(): OkHttpClient.Builder = shared.newBuilder()
        .addInterceptor(cleartextGate)
        .addNetworkInterceptor(cleartextGate)
        // as a network interceptor it sees every hop, redirects included
        .addNetworkInterceptor(keyHeadersStayHome)
        .followSslRedirects(false)

    /** A gate client with library-default timeouts. */
    fun client(): OkHttpClient = builder().build()
}
