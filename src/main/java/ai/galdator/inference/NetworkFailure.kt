package ai.galdator.inference

import java.io.EOFException
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.ProtocolException
import java.net.SocketException
import java.net.UnknownHostException
import java.security.cert.CertificateException
import javax.net.ssl.SSLException
import javax.net.ssl.SSLHandshakeException
import javax.net.ssl.SSLPeerUnverifiedException

enum class NetworkFailure {
    /** The server did not answer in time. */
    TIMED_OUT,

    /** The server stopped partway through the answer. */
    STALLED,

    /** No connection at all, so nothing was sent. */
    OFFLINE,

    /** The connection dropped before the answer finished. */
    DROPPED,

    /** The server could not be reached. */
    UNREACHABLE,

    /** Same, for a self-hosted server. */
    UNREACHABLE_HOME,

    /** The TLS handshake or the certificate check failed. */
    INSECURE,

    /** Any other failure. */
    OTHER,
    ;

    /**
     * The card line shown for this failure, naming [provider].
     */
    fun message(provider: String): String =
        when (this) {
            TIMED_OUT -> "$provider took too long to answer. try again."
            STALLED -> "$provider stopped partway through the answer. try again."
            // The only line that does not name the provider.
            OFFLINE -> "no connection, so nothing was sent. try again when you're online."
            DROPPED -> "the connection dropped before $provider finished. try again."
            UNREACHABLE -> "can't reach $provider. check your connection and try again."
            UNREACHABLE_HOME -> "can't reach $provider. is it on and on this network?"
            INSECURE -> "couldn't open a secure connection to $provider, so nothing was sent."
            OTHER -> "something went wrong talking to $provider. the details are below."
        }

    companion object {
        /**
         * Classify a transport failure.
         *
         * [answerStarted] decides timeout vs stall and drop vs offline.
         * [selfHosted] picks the home-network wording for an unreachable server.
         * [online] is consulted for unreachable servers and for drops and other
         * I/O failures before the answer began; a timeout and a certificate
         * failure are reported the same whatever the network state.
         */
        fun of(
            error: Throwable,
            answerStarted: Boolean,
            selfHosted: Boolean,
            online: Boolean = true,
        ): NetworkFailure {
            // Walk the cause chain (at most eight levels): the telling exception
            // is often wrapped.
            val chain = generateSequence(error) { it.cause }.take(8).toList()

            // Each check scans the whole chain, so branch order, not nesting depth, decides the
            // result: a handshake failure wrapped three levels under a SocketException still gives
            // INSECURE.
            fun has(predicate: (Throwable) -> Boolean) = chain.any(predicate)

            // Certificate and handshake failures come first, whatever the
            // network state.
            if (
                has {
                    // Checked before the drop branch, because SSLHandshakeException and
                    // SSLPeerUnverifiedException are SSLExceptions and would otherwise come out as
                    // DROPPED.
                    it is SSLHandshakeException ||
                        it is SSLPeerUnverifiedException ||
                        it is CertificateException
                }
            ) {
                return INSECURE
            }

            // The name didn't resolve or the connection was refused.
            if (
                has {
                    // Checked before the drop branch, since ConnectException and
                    // NoRouteToHostException are SocketExceptions.
                    it is UnknownHostException ||
                        it is ConnectException ||
                        it is NoRouteToHostException
                }
            ) {
                // Without a network nothing reached the server, so nothing was sent.
                if (!online) return OFFLINE
                return if (selfHosted) UNREACHABLE_HOME else UNREACHABLE
            }

            // SocketTimeoutException extends InterruptedIOException, so socket timeouts land here
            // too.
            if (has { it is InterruptedIOException }) {
                return if (answerStarted) STALLED else TIMED_OUT
            }

            // A drop, a reset or a truncation, where the radio and the server
            // produce the same symptom.
            if (
                has {
                    // StreamResetException is matched by simple name, so a class with that name
                    // from any package counts.
                    it is SocketException ||
                        it is EOFException ||
                        it is ProtocolException ||
                        it.javaClass.simpleName == "StreamResetException" ||
                        it is SSLException
                }
            ) {
                // Only before the answer began can being offline explain it.
                if (!online && !answerStarted) return OFFLINE
                return DROPPED
            }

            // Any other I/O failure before the answer began, with no network,
            // counts as offline.
            if (!online && !answerStarted && has { it is IOException }) {
                // Reached only by I/O failures that no branch above matched.
                return OFFLINE
            }

            // Non-I/O failures, and unmatched I/O failures while online or after the answer began.
            return OTHER
        }

        /**
         * The line a user sees on a message card when a reply fails.
         *
         * A [LocalInferenceError] with a message is shown as is. Everything else
         * is classified via [of].
         */
        fun cardMessage(
            error: Throwable,
            provider: String,
            answerStarted: Boolean,
            selfHosted: Boolean,
            online: Boolean = true,
        ): String {
            // A local failure's own message is used as is.
            (error as? LocalInferenceError)?.message?.let { return it }
            // A LocalInferenceError whose message is null falls through to classification here.
            return of(error, answerStarted, selfHosted, online).message(provider)
        }
    }
}
