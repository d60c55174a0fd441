/*
 * Lets code that takes a plain function find the credential for an endpoint string, or null.
 */
package ai.galdator.app

// Bound reference to AppState.credentialForEndpoint.
internal class CredentialForEndpointRef(private val receiver: AppState) : (String) -> String? {
  override fun invoke(endpoint: String): String? = receiver.credentialForEndpoint(endpoint)
}
