/*
 * Carries a TLS probe's status code, body bytes and nullable leaf certificate bytes.
 */
package ai.galdator.confidential

data class TlsProbeResult(
    val status: Int,
    val body: ByteArray,
    val leafCertificateDer: ByteArray?,
)
