/*
 * Passes an API key and endpoint to ProviderKeyValidator and returns its validation result.
 */
package ai.galdator.providers

suspend fun validateEndpointKey(
    apiKey: String,
    endpoint: ProviderKeyValidator.Endpoint,
): ProviderKeyValidator.ValidationResult = ProviderKeyValidator.validate(apiKey, endpoint)
