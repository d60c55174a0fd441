/*
 * Sealed keystore failures; save and delete failures wrap the underlying exception and copy its
 * class name and message into the text.
 */
package ai.galdator.providers

public sealed class KeystoreException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    public class SaveFailed(cause: Throwable) : KeystoreException(
        "Keystore save failed (${cause.javaClass.simpleName}: ${cause.message})", cause,
    )

    public class DeleteFailed(cause: Throwable) : KeystoreException(
        "Keystore delete failed (${cause.javaClass.simpleName}: ${cause.message})", cause,
    )

    /**
     * Thrown before any write when the key or value is empty.
     */
    public class InvalidInput(reason: String) : KeystoreException("Invalid keystore input: $reason")
}
