/*
 * Sends a suspending HTTP POST with a raw byte body and returns the response bytes.
 */
package ai.galdator.confidential

interface NrasHttpClient {
    suspend fun post(url: String, body: ByteArray): ByteArray
}
