/*
 * Builds and holds the settings for one confidential call: endpoint, model, key, attestation
 * record, an optional direct GPU node URL and an optional E2EE peer. The factory returns null for
 * providers with no OpenAI base URL. When the attestation has an Ed25519 key but peer creation
 * throws, it logs the error and continues without a peer.
 */
package ai.galdator.confidential

import ai.galdator.providers.Provider

/** Live context for one confidential turn against one verified model. */
class TeeContext(
    val baseUrl: String,
    val model: String,
    val apiKey: String,
    val attestation: AttestationRecord,
    val gpuNodeUrl: String?,
    val e2eePeer: E2EEPeer?,
) {
    /** When set, each sealed request arms [model] in it. */
    var sealedModels: SealedModels? = null

    /**
     * Does nothing while sealedModels is unset.
     */
    fun noteSealedRequest() {
        sealedModels?.arm(model)
    }

    companion object {
        fun from(provider: Provider, apiKey: String, attestation: AttestationRecord, log: (String) -> Unit = {}): TeeContext? {
            val baseUrl = provider.openAIBaseUrl ?: return null
            val peer = attestation.modelEd25519PubKey?.let {
                try { E2EEPeer(it) } catch (error: Exception) {
                    log("[E2EE] peer creation failed: $error")
                    null
                }
            }
            return TeeContext(baseUrl, provider.model, apiKey, attestation, provider.directGPUNodeUrl, peer)
        }
    }
}
