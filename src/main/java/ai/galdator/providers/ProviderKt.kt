@file:JvmName("ProviderKt")

package ai.galdator.providers

/** Local and self-hosted providers are labelled LOCAL; everything else is TLS_ONLY. */
fun Provider.trustLabel(): TrustLabel =
    if (isLocal || isSelfHosted) TrustLabel.LOCAL else TrustLabel.TLS_ONLY
