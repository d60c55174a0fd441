/*
 * Supplies a JWKS document as raw bytes; the caller says whether to refresh it.
 */
package ai.galdator.confidential

interface NrasKeySource {
    suspend fun jwks(refresh: Boolean): ByteArray
}
