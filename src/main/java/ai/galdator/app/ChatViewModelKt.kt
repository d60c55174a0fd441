package ai.galdator.app

import ai.galdator.confidential.TeeContext
import ai.galdator.confidential.TrustSendPolicy
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability

/** Shown when a send is refused because end-to-end encryption couldn't be set up. */
const val UNSEALED_SEND_REFUSED =
    "end-to-end encryption couldn't be set up, so nothing was sent. try again. if it keeps happening, re-verify from the lock icon."

/**
 * What a send does once it has been prepared. Without a refusal it proceeds. A sealed
 * send whose refusal comes only from pending verdicts (policy not BLOCK) proceeds if the
 * user accepted the degrade, and otherwise asks for confirmation. Anything else is
 * refused with the refusal message.
 */
internal fun postPrepare(
    policy: TrustSendPolicy,
    acceptedDegrade: Boolean,
    verdictsPending: Boolean,
    sealed: Boolean,
): PostPrepare = postPrepareRefusal(policy, acceptedDegrade, verdictsPending)?.let { refusal ->
    when {
        // For a sealed send, only a refusal caused by pending verdicts can still proceed or ask.
        // For example, CONFIRM with the degrade not accepted and verdicts pending gives a refusal
        // message, yet this yields ConfirmPending rather than Refuse.
        !verdictsPending || policy == TrustSendPolicy.BLOCK || !sealed -> PostPrepare.Refuse(refusal)
        acceptedDegrade -> PostPrepare.Proceed
        else -> PostPrepare.ConfirmPending
    }
} ?: PostPrepare.Proceed

/** Whether a pending ask still applies; it never does under BLOCK. */
fun asksStillChecking(pendingAsk: Boolean, policy: TrustSendPolicy): Boolean =
    pendingAsk && policy != TrustSendPolicy.BLOCK

/**
 * The message a prepared send is refused with, or null when nothing refuses it:
 * BLOCK always refuses, CONFIRM refuses unless the degrade was accepted, and
 * otherwise pending verdicts refuse.
 */
fun postPrepareRefusal(
    policy: TrustSendPolicy,
    acceptedDegrade: Boolean,
    verdictsPending: Boolean,
): String? = when {
    // BLOCK is checked first, so its message wins even when verdicts are pending or the degrade
    // was accepted.
    policy == TrustSendPolicy.BLOCK ->
        "verification failed while preparing this message, so nothing was sent. " +
            "re-verify from the lock icon."

    policy == TrustSendPolicy.CONFIRM && !acceptedDegrade ->
        "verification changed while preparing this message, so nothing was sent. " +
            "send again to review it."

    // Reached only when the policy is neither BLOCK nor an unaccepted CONFIRM.
    verdictsPending ->
        "verification is still running, so nothing was sent. try again in a moment."

    else -> null
}

/**
 * True when the provider supports attestation but no end-to-end encryption peer
 * was established, so the send must not go out unsealed.
 */
fun mustRefuseUnsealedSend(provider: Provider, teeContext: TeeContext?): Boolean =
    ProviderCapability.ATTESTATION in provider.capabilities && teeContext?.e2eePeer == null

/** Whether a tier-downgrade ask is on screen, which is not the case while a still-checking ask is. */
fun downgradeAskOnScreen(askingStillChecking: Boolean, askIsTierDowngrade: Boolean): Boolean =
    !askingStillChecking && askIsTierDowngrade
