/*
 * Failures raised by the envelope and peer code, each a singleton Exception with a fixed message,
 * so callers can branch with an exhaustive when.
 */
package ai.galdator.confidential

sealed class E2EEError(message: String) : Exception(message) {
    /**
     * open throws this for short input, failed key agreement and failed authentication alike, so
     * callers cannot tell these causes apart.
     */
    object DecryptionFailed : E2EEError("Decryption failed")
    object InvalidKeyLength : E2EEError("Invalid key length (expected 32 bytes)")
    object InvalidHex : E2EEError("Invalid hex string")
    object InvalidUTF8 : E2EEError("Decrypted data is not valid UTF-8")
    object EncryptionFailed : E2EEError("Encryption failed — the request was not sent")
    object LowOrderPublicKey : E2EEError("Model public key converts to a low-order point")
}
