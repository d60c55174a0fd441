package ai.galdator.providers

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

/**
 * The first-send probe that decides Ollama vs generic for a
 * self-hosted provider.
 *
 * Runs at most once per provider endpoint per process ([probed]); if the
 * stored [LocalServerKind] is already set, no probe fires. A failed probe is
 * memoized as `false`, so it is not retried.
 */
internal class FirstSendKindProbe(
    private val storedKind: (Provider) -> LocalServerKind?,
    private val isOllama: suspend (baseURL: String) -> Boolean,
    private val recordOllama: (Provider) -> Unit
) {
    /**
     * Keyed by endpoint, so providers sharing an endpoint share one probe result.
     */
    private val probed = ConcurrentHashMap<String, Boolean>()

    /** Runs before a request goes out. Only cancellation propagates; any other
     *  failure of the probe leaves the provider `generic`. */
    suspend fun beforeSend(provider: Provider) {
        if (provider.isLocal || !provider.isSelfHosted) return
        if (storedKind(provider) != null) return
        if (probed.containsKey(provider.endpoint)) return
        // Without an OpenAI base URL nothing is probed or memoized, so a later send tries again.
        val baseURL = provider.openAIBaseUrl ?: return
        val result = try {
            isOllama(baseURL)
        } catch (e: CancellationException) {
            // Rethrown so a cancelled send is not memoized as a failed probe.
            throw e
        } catch (_: Exception) {
            false
        }
        // Stored before recordOllama, so kind() reports OLLAMA even if recording throws.
        probed[provider.endpoint] = result
        if (result) recordOllama(provider)
    }

    /** The kind used for routing: the stored verdict, else the memoized probe
     *  result, else null (generic). Still null until [beforeSend] has run at
     *  least once. */
    fun kind(provider: Provider): LocalServerKind? =
        storedKind(provider) ?: if (probed[provider.endpoint] == true) LocalServerKind.OLLAMA else null

    companion object {
        /** Timeout budget for the probe, in milliseconds. */
        const val TIMEOUT_MS: Long = 2000L
    }
}
