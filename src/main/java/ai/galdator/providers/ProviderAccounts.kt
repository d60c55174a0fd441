package ai.galdator.providers

object ProviderAccounts {
    // case/slash-insensitive endpoint address, so a capital or a trailing
    // slash doesn't make a different key
    fun endpointKey(endpoint: String): String =
        endpoint.trim().lowercase().trimEnd('/')

    // the vault account a provider's key lives under — one key per
    // endpoint. null for on-device and unconfigured providers.
    fun keyAccount(provider: Provider): String? = keyAccount(provider.endpoint)

    // same account scheme by endpoint text alone
    fun keyAccount(endpoint: String): String? {
        val key = endpointKey(endpoint)
        // Checked after normalizing, so "On-Device/" also gets no account.
        if (key.isEmpty() || key == "on-device") return null
        return "endpoint:$key"
    }
}
