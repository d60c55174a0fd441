package ai.galdator.confidential

import ai.galdator.providers.GaldatorHttp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.Dispatcher
import okhttp3.OkHttpClient
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.TimeUnit
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager

/**
 * Production probe: a fresh OkHttpClient per call, built from [GaldatorHttp]'s builder but with
 * its own dispatcher and a connection pool that keeps no idle connections, and with redirects
 * disabled.
 *
 * Accepts any server cert in [freshClient]'s trust manager; [get] captures the first
 * leaf DER and returns it so [TlsAttestationVerifier] can compare the cert-pin.
 */
class OkHttpTlsProbe : TlsProbe {

    /** A client whose trust manager hands [onLeaf] the leaf DER (first cert in the peer chain). */
    private fun freshClient(onLeaf: (ByteArray?) -> Unit): OkHttpClient {
        val trustAll = object : X509TrustManager {
            override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {}
            override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
                // Records the leaf instead of rejecting: any chain is accepted here, and trust is
                // decided later by comparing this DER with the cert-pin. An empty chain leaves
                // null.
                onLeaf(chain.firstOrNull()?.encoded)
            }
            override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
        }
        val sslContext = SSLContext.getInstance("TLS").apply {
            init(null, arrayOf<TrustManager>(trustAll), SecureRandom())
        }

        return GaldatorHttp.builder()
            .sslSocketFactory(sslContext.socketFactory, trustAll)
            .hostnameVerifier { _, _ -> true }
            .followRedirects(false)
            .followSslRedirects(false)
            .callTimeout(20, TimeUnit.SECONDS)
            .dispatcher(Dispatcher())
            .connectionPool(ConnectionPool(0, 1, TimeUnit.NANOSECONDS))
            .build()
    }

    override suspend fun get(url: String): TlsProbeResult {
        // execute() blocks, so the call runs on the IO dispatcher.
        return withContext(Dispatchers.IO) {
            // Captured per call, so probes running at once on this instance never see each
            // other's leaf.
            var leafDer: ByteArray? = null
            val client = freshClient { leafDer = it }
            var httpStatus = 0
            var bodyBytes: ByteArray = ByteArray(0)
            try {
                val request = TlsAttestationVerifier.makeProbeRequest(url)
                val response = client.newCall(request).execute()
                response.use {
                    httpStatus = it.code
                    bodyBytes = it.body.bytes()
                    // Prefer the trust-manager capture; fall back to the handshake's leaf.
                    TlsProbeResult(
                        status = httpStatus,
                        body = bodyBytes,
                        leafCertificateDer = leafDer ?: it.handshake?.peerCertificates?.firstOrNull()?.encoded,
                    )
                }
            } finally {
                // Each call builds its own pool and dispatcher, so they are released here even
                // when the request throws.
                client.connectionPool.evictAll()
                client.dispatcher.executorService.shutdown()
            }
        }
    }
}
