package ai.galdator.app

import ai.galdator.confidential.ConfidentialSession
import ai.galdator.inference.GroundingSource
import ai.galdator.inference.LlmError
import ai.galdator.inference.ProviderWait

/**
 * Immutable snapshot of the chat screen. Every field has a default, so ChatUiState() is the state
 * before the transcript loads: loaded false, no messages, nothing streaming. Because all fields
 * are val, changes go through copy(), which keeps every field not named. pendingAskKind defaults
 * to HARDWARE even while no confirmation is requested.
 */
data class ChatUiState(
    val messages: List<ChatMessage> = emptyList(),
    val thinkHarderLevel: String? = null,
    val error: String? = null,
    val isStreaming: Boolean = false,
    val waitingForVerification: Boolean = false,
    val awaitingModel: Boolean = false,
    val providerWait: ProviderWait? = null,
    val superseding: ReplySupersession = ReplySupersession(),
    val needsPlace: Boolean = false,
    val hardwareConfirmRequested: Boolean = false,
    val pendingAskKind: ConfidentialSession.PendingKind = ConfidentialSession.PendingKind.HARDWARE,
    val returnedQuestion: ReturnedQuestion? = null,
    /** Non-null when one or more images were refused. */
    val imageRefusal: String? = null,
    /** Non-null after an image was left out of a message. */
    val imagesLeftOut: String? = null,
    val sources: List<GroundingSource> = emptyList(),
    /** True while a tool is running for this turn. */
    val isExecutingTools: Boolean = false,
    // Swapped-to replies, keyed by stored message id.
    val offers: Map<String, String> = emptyMap(),
    /** Debug snapshot of the most recent outbound request; null until a turn runs. */
    val lastRequestDebugInfo: LastRequestDebugInfo? = null,
    /** Typed failure for the most recent turn, null while healthy. */
    val lastError: LlmError? = null,
    /** When the live turn started, null otherwise. */
    val turnStartedAtMs: Long? = null,
    /** Whether the live turn runs on device; false until set. */
    val turnOnDevice: Boolean = false,
    /** True once the persisted transcript has been loaded. */
    val loaded: Boolean = false,
    /** A web-search offer waiting to attach to the live reply. */
    val pendingOffer: String? = null,
    /** Whether the live turn goes to an attested (confidential) place. */
    val isAttested: Boolean = false,
    /** A line naming the tool the live turn is running, null when none. */
    val toolStatus: String? = null,
    /** The web searches the live turn has made. */
    val searchQueries: List<String> = emptyList(),
    /** True while the live turn reads its search results. */
    val isReading: Boolean = false,
)
