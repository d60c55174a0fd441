package ai.galdator.app

import ai.galdator.app.imaging.ComposerImages
import ai.galdator.app.imaging.ImageCopy
import ai.galdator.app.imaging.ImageDecodeFrame
import ai.galdator.app.imaging.ImageHistory
import ai.galdator.app.imaging.OnDeviceImage
import ai.galdator.chat.AttachmentEntity
import ai.galdator.chat.ChatRepository
import ai.galdator.chat.FinishReason
import ai.galdator.chat.MessageEntity
import ai.galdator.chat.ReplyEffect
import ai.galdator.chat.ReplyEvent
import ai.galdator.chat.ReplyGeneration
import ai.galdator.chat.ReplyMachine
import ai.galdator.chat.ReplyPlace
import ai.galdator.chat.ReplyRow
import ai.galdator.chat.ReplyState
import ai.galdator.chat.ReplyStatus
import ai.galdator.chat.SentBeforeConfirmed
import ai.galdator.confidential.ConfidentialSession
import ai.galdator.confidential.TeeContext
import ai.galdator.confidential.TrustSendPolicy
import ai.galdator.inference.GenerationEngine
import ai.galdator.inference.GenerationTransport
import ai.galdator.inference.GroundingSource
import ai.galdator.inference.LlmError
import ai.galdator.inference.NetworkFailure
import ai.galdator.inference.OpenAiTransport
import ai.galdator.inference.ReasoningControl
import ai.galdator.inference.ReasoningEffort
import ai.galdator.inference.RequestResult
import ai.galdator.inference.SessionAffinity
import ai.galdator.inference.StreamCallbacks
import ai.galdator.inference.TurnResult
import ai.galdator.inference.WireImage
import ai.galdator.inference.WireMessage
import ai.galdator.providers.DisclosurePolicy
import ai.galdator.providers.Provider
import ai.galdator.providers.ProviderCapability
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.effectiveOmitSystemPrompt
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.time.Instant
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlin.jvm.internal.Ref

/**
 * Chat screen state. [ChatGeneration] runs the grounded-generation lifecycle and a
 * [GenerationEngine] is built per send to stream the reply.
 *
 * [ReplyMachine] owns the live reply's state: send, stop, thread deletion and a turn's end
 * each fire an event into it, and the effects it returns are acted on in [fire].
 */
class ChatViewModel(
    private val repo: ChatRepository? = null,
    private val threadId: String? = null,
    private val provider: () -> Provider? = { null },
    private val credential: (Provider) -> String = { "" },
    private val groundingKey: () -> String? = { null },
    private val searchKeyTurnedOff: () -> Boolean = { false },
    private val localContextTokens: (Provider) -> Int? = { null },
    internal val session: ConfidentialSession? = null,
    /** Called when a streaming turn's first content token arrives, with the provider that responded. */
    internal val onFirstToken: (Provider) -> Unit = {},
    private val systemPrompt: () -> String = { "" },
    private val onBraveKey: (String) -> Unit = {},
    internal val now: () -> Long = { System.currentTimeMillis() },
    private val makeTransport: (
        (url: String, model: String, trust: TeeContext?, callbacks: StreamCallbacks,
         effort: ReasoningEffort?, sessionId: String?) -> GenerationTransport?
    )? = null,
    private val reasoningControl: (Provider) -> ReasoningControl = { provider ->
        ReasoningControl.resolve(provider, null, null)
    },
    private val beforeSend: suspend (Provider) -> Unit = { _ -> },
    private val canSeeImages: (Provider) -> Boolean = { false },
    private val recheckHomeImages: suspend (Provider) -> Boolean = { false },
    private val isOnline: () -> Boolean = { true },
    private val imageBytes: (ChatImage) -> ByteArray? = { null },
    internal val saveImages: suspend (userMessageID: String, images: List<ImageDecodeFrame.Decoded>) -> List<ChatImage> = { _, _ -> emptyList() },
) : ViewModel() {
    internal val _state = MutableStateFlow(ChatUiState())
    val state: StateFlow<ChatUiState> = _state.asStateFlow()

    val generation = ChatGeneration()

    private var job: Job? = null

    /** Set while a send waits on the "still checking" answer; completed by [answerStillChecking]. */
    private var stillChecking: CompletableDeferred<Boolean>? = null

    /** Set once the thread is deleted; later writes are dropped. */
    @Volatile
    private var threadGone = false

    /** Reports a turn's start and end to the host. */
    var onTurn: ((Boolean, TurnOutcome?, String) -> Unit)? = null

    /** Keeps every repository write this screen makes in call order. */
    private val writes = Mutex()

    private val replies = ReplyMachine()

    /** Monotonic reply coordinate. */
    private var lastGeneration = 0

    /** Allocate the next reply coordinate (the number [replyRows] is keyed by). */
    private fun nextGeneration(): ReplyGeneration = ReplyGeneration(++lastGeneration)

    /** Persistence coordinates the machine cannot hold, keyed by reply generation. */
    private val replyRows = HashMap<ReplyGeneration, ReplyRowContext>()

    internal class ReplyRowContext(
        val rowId: String,
        val threadId: String,
        val createdAtMs: Long,
    ) {
        var questionId: String? = null

        /** The composer text of this row's question. */
        var questionText: String = ""

        /** The images that went out with the question. */
        var questionImages: List<ImageDecodeFrame.Decoded> = emptyList()

        /** The question's first save, parked until the reply row is persisted. */
        var heldQuestion: (() -> Unit)? = null

        /** The effort of a retry or think-harder; null on a plain send. */
        var retryEffort: ReasoningEffort? = null

        /** Saves the final reply when it supersedes earlier replies. */
        var supersedeSave: ((MessageEntity) -> Unit)? = null

        /** Puts the retried turn's messages back when the retry is restored. */
        var undo: (() -> Unit)? = null

        var text: String = ""

        var elapsedMs: Long? = null

        var sourcesJson: String? = null

        var sealed: Boolean = false
    }

    /** The generation a stored reply row belongs to, allocating one for a row not seen yet. */
    private fun generationOfRow(rowId: String): ReplyGeneration {
        // Linear search by row id. A row not seen yet gets a fresh generation with createdAtMs 0,
        // so it only passes the retry stale filter when clearStoredFromMs is 0 or below.
        // Allocating also moves lastGeneration, which afterReverify compares against.
        replyRows.entries.firstOrNull { it.value.rowId == rowId }?.let { return it.key }
        val g = nextGeneration()
        replyRows[g] = ReplyRowContext(rowId, threadId ?: "", 0L)
        return g
    }

    /** Whether [g] is the reply the machine currently tracks. */
    internal fun isLive(g: ReplyGeneration): Boolean {
        val live = replies.live ?: return false
        return live == g
    }

    /**
     * The one path through which the machine acts: fire an event, apply what comes back.
     */
    internal fun fire(event: ReplyEvent): List<ReplyEffect> {
        // The live generation is read before handle() so a restore can be detected afterwards,
        // once the machine has already cleared its live reply.
        val wasLive = replies.live
        val effects = replies.handle(event)
        var lastRowId: String? = null
        var rowPersisted = false
        for (effect in effects) {
            when (effect) {
                is ReplyEffect.PersistRow -> {
                    val ctx = replyRows[effect.generation]
                    // The parked question save is queued before the reply row's save. Both go
                    // through the writes mutex, so the question reaches the repository ahead of
                    // its reply.
                    ctx?.heldQuestion?.let { held ->
                        ctx.heldQuestion = null
                        held()
                    }
                    // ShowMarker uses the row of the most recent PersistRow in this same batch. A
                    // marker with no PersistRow before it in the batch is dropped.
                    lastRowId = replyRows[effect.generation]?.rowId
                    // persistRow returns true only when the supersede path took the save. A
                    // DeleteRows later in the same effect list is then skipped, because that path
                    // already removes or keeps the old replies. A DeleteRows that comes before the
                    // PersistRow still runs.
                    rowPersisted = persistRow(effect.generation, effect.row)
                }

                is ReplyEffect.DeleteRows ->
                    if (!rowPersisted) {
                        val ids = effect.generations.mapNotNull { replyRows[it]?.rowId }
                        store { repo, _ -> fireDeleteReplies(repo, ids) }
                    }

                is ReplyEffect.PersistSentBeforeConfirmed -> {}

                is ReplyEffect.ReturnQuestionToComposer -> returnToComposer(effect.generation)

                is ReplyEffect.PersistQuestion -> {}

                is ReplyEffect.ShowMarker -> lastRowId?.let { rowId ->
                    val marker = effect.marker.rawValue
                    _state.update { s ->
                        s.copy(messages = s.messages.map { m ->
                            if (m.id == rowId) m.copy(marker = marker) else m
                        })
                    }
                }

                else -> {}
            }
        }
        // A reply the machine restored hands its retried turn back to the screen.
        if (wasLive != null && replies.live == null && replies.state == ReplyState.RESTORED) {
            val ctx = replyRows[wasLive]
            if (ctx != null) {
                // A restored retry never saves its parked question. The undo closure puts back the
                // transcript and offers the retry removed.
                ctx.heldQuestion = null
                ctx.undo?.let { undo ->
                    ctx.undo = null
                    undo()
                }
            }
        }
        return effects
    }

    /** The [ReplyEffect.PersistRow] echo: stamp the reply on the transcript, then persist it. */
    private fun persistRow(g: ReplyGeneration, row: ReplyRow): Boolean {
        val ctx = replyRows[g] ?: return false
        // An interrupted row keeps its original creation time and gets no elapsed time. Other
        // statuses are stamped with the current time.
        val hasContent = row.content.isNotEmpty()
        val stamp = row.status != ReplyStatus.INTERRUPTED
        val finalMessage = MessageEntity(
            id = ctx.rowId,
            threadId = ctx.threadId,
            role = "assistant",
            content =
                if (hasContent) ctx.text.takeIf { it.isNotEmpty() } ?: row.content else "",
            timestamp = if (stamp) now() else ctx.createdAtMs,
            isE2EE = ctx.sealed,
            sourcesJson = if (hasContent) ctx.sourcesJson else null,
            generatingTimeMs = if (stamp) ctx.elapsedMs else null,
            status = row.status.rawValue,
            sentBeforeConfirmed = row.sentBeforeConfirmed,
        )
        val onEnd = row.status == ReplyStatus.COMPLETE || row.status == ReplyStatus.CUT_OFF
        _state.update { s ->
            s.copy(
                messages = s.messages.map { msg ->
                    if (msg.id == ctx.rowId) {
                        // Only status and the sent mark change on screen; the text was already
                        // streamed in. A null sent mark keeps the one the message already had.
                        msg.copy(
                            status = finalMessage.status,
                            sentBeforeConfirmed = finalMessage.sentBeforeConfirmed
                                ?: msg.sentBeforeConfirmed,
                        )
                    } else {
                        msg
                    }
                },
            )
        }
        // A finished reply that supersedes earlier ones is saved by the supersede path.
        val superseded = ctx.supersedeSave?.takeIf { onEnd }
        if (superseded != null) {
            superseded(finalMessage)
            return true
        }
        store { repo, _ -> persistReply(repo, finalMessage) }
        return false
    }

    /**
     * Returns the turn's question to the composer: the question and its reply row leave the
     * thread and the stored question is cleared.
     */
    private fun returnToComposer(g: ReplyGeneration) {
        val ctx = replyRows[g] ?: return
        // Only plain sends and retries record a question id, so a re-ask's question is never
        // returned to the composer.
        val qid = ctx.questionId ?: return
        _state.update {
            it.copy(
                messages = it.messages.filterNot { m -> m.id == qid || m.id == ctx.rowId },
                returnedQuestion = ReturnedQuestion(ctx.questionText, ctx.questionImages),
            )
        }
        store { repo, _ -> returnToComposerDelete(repo, qid) }
    }

    /** Applies [outcome] to every message's sent-before-confirmed mark for [recordKey]. */
    fun resolveSentMarks(recordKey: String, outcome: SentBeforeConfirmed.Outcome) {
        _state.update { s ->
            s.copy(messages = s.messages.map {
                it.copy(
                    sentBeforeConfirmed = SentBeforeConfirmed.resolved(
                        it.sentBeforeConfirmed,
                        recordKey,
                        outcome,
                    ),
                )
            })
        }
    }

    /** Clears the returned question once the composer has taken it. */
    fun returnedQuestionTaken() {
        _state.update { it.copy(returnedQuestion = null) }
    }

    /**
     * Turns a turn's [TurnResult] into the machine's end event. A stream that ended without
     * a done marker and without a finish reason is reported as
     * [ReplyEvent.StreamEndedWithoutDone].
     */
    private fun replyEnd(g: ReplyGeneration, last: TurnResult?): ReplyEvent {
        val reason = when {
            // LENGTH wins over a content filter. A turn with finishReason "content_filter" and
            // wasTruncated true ends as LENGTH.
            last?.finishReason == "length" || last?.wasTruncated == true -> FinishReason.LENGTH
            last?.finishReason == "content_filter" -> FinishReason.CONTENT_FILTER
            else -> FinishReason.STOP
        }
        // Only a truncation-free stream with no finish reason and no done marker counts as ended
        // without done. A null result ends as a plain STOP finish.
        if (last != null && last.endedWithoutDone && last.finishReason == null &&
            reason == FinishReason.STOP
        ) {
            return ReplyEvent.StreamEndedWithoutDone(g)
        }
        return ReplyEvent.Finish(g, reason)
    }

    /** Declines the maybe-sent confirmation. */
    fun declineConfirm() = answerStillChecking(false)

    /**
     * Answers the "still checking" confirmation. A decline while the machine awaits the
     * confirmation fires [ReplyEvent.Decline].
     */
    fun answerStillChecking(sendIt: Boolean) {
        if (!sendIt) {
            val live = replies.live
            // The decline reaches the machine before the waiting send resumes, so the machine has
            // left AWAITING_CONFIRM by then. Completing a null or already-completed deferred does
            // nothing.
            if (live != null && replies.state == ReplyState.AWAITING_CONFIRM) {
                fire(ReplyEvent.Decline(live))
            }
        }
        stillChecking?.complete(sendIt)
        _state.update { it.copy(hardwareConfirmRequested = false) }
    }

    /**
     * Loads a stored transcript into an empty screen and marks the screen as restored.
     * [attachments] are attached to their messages in the same pass.
     */
    fun restore(messages: List<MessageEntity>, attachments: List<AttachmentEntity> = emptyList()) {
        // A screen that already has messages is never merged with stored ones. An empty list only
        // marks the screen restored.
        if (_state.value.messages.isNotEmpty() || messages.isEmpty()) {
            _state.update { it.copy(loaded = true) }
            return
        }
        val byMessage = attachments.groupBy { it.messageId }
        val loaded = messages.map {
            ChatMessage(
                role = it.role,
                text = it.content,
                id = it.id,
                createdAtMs = it.timestamp,
                sources = GroundingSource.decodeList(it.sourcesJson),
                isE2EE = it.isE2EE,
                generatingTimeMs = it.generatingTimeMs,
                images = byMessage[it.id].orEmpty().sortedBy { row -> row.idx }.map { att ->
                    ChatImage(att.id, att.mime, att.width, att.height, att.path, att.thumbnail)
                },
                marker = if (it.role == "assistant") {
                    // Only assistant rows carry a reload marker; user rows never do.
                    ReplyStatus.reloadMarker(ReplyStatus.fromRaw(it.status))?.rawValue
                } else {
                    null
                },
                sentBeforeConfirmed = it.sentBeforeConfirmed,
                status = it.status,
            )
        }
        _state.update { it.copy(messages = loaded, loaded = true) }
    }

    /** Re-hydrates attachments onto rows that were loaded before their batch resolved. */
    fun applyAttachments(attachments: List<AttachmentEntity>) {
        val byMessage = attachments.groupBy { it.messageId }
        _state.update { s ->
            s.copy(messages = s.messages.map { msg ->
                val atts = byMessage[msg.id] ?: return@map msg
                msg.copy(images = atts.sortedBy { it.idx }.map { att ->
                    ChatImage(att.id, att.mime, att.width, att.height, att.path, att.thumbnail)
                })
            })
        }
    }

    /** Raw bytes of a stored image; null for an image without a path. */
    fun imageBytesFor(image: ChatImage): ByteArray? = image.path.takeIf { it.isNotEmpty() }
        ?.let { imageBytes(image) }

    /** Marks the images of this turn as refused. */
    fun refuseImages() = _state.update { it.copy(imageRefusal = "refused") }

    /** Clears the refusal notice once it was shown. */
    fun imageRefusalShown() = _state.update { it.copy(imageRefusal = null) }

    /** Whether the current provider accepts images. */
    fun imagesAllowed(): Boolean {
        val model = provider() ?: return false
        return canSeeImages(model)
    }

    /** Composer images for the next turn. */
    val draftImagesState: MutableState<List<ImageDecodeFrame.Decoded>> = mutableStateOf(emptyList())
    var draftImages: List<ImageDecodeFrame.Decoded> by draftImagesState

    /** The composer's image notice. */
    val draftImageNoteState: MutableState<String?> = mutableStateOf(null)
    var draftImageNote: String? by draftImageNoteState

    /** How many picked images are still decoding. */
    val draftPendingState: MutableState<Int> = mutableStateOf(0)
    val draftPending: Int by draftPendingState

    /** Marks [n] picks in flight. */
    fun pendingStarted(n: Int) {
        // Zero or negative counts are ignored, so the counter only grows here.
        if (n > 0) draftPendingState.value = draftPendingState.value + n
    }

    /**
     * Settles [n] pending picks with [frames], folding them into the draft by the composer
     * rule ([ComposerImages]) in one snapshot. [note] takes precedence over the rule's own note.
     */
    fun pendingLanded(n: Int, frames: List<ImageDecodeFrame>, limit: Int, note: String? = null) {
        // One snapshot so observers see the images, note and counter change together. A null note
        // leaves the current notice in place.
        Snapshot.withMutableSnapshot {
            val added = ComposerImages.add(draftImages, frames, limit)
            draftImagesState.value = added.kept
            (note ?: added.note)?.let { draftImageNoteState.value = it }
            // Never pull the counter negative.
            draftPendingState.value = (draftPending - n).coerceAtLeast(0)
        }
    }

    /** [n] picks were cancelled or discarded — release their slots. */
    fun pendingDropped(n: Int) {
        draftPendingState.value = (draftPending - n).coerceAtLeast(0)
    }

    /** Asks the host whether the current provider can see images; false without a provider. */
    suspend fun recheckImages(): Boolean {
        val model = provider() ?: return false
        return recheckHomeImages(model)
    }

    fun send(
        prompt: String,
        acceptedDegrade: Boolean = false,
        downgradeAskShown: Boolean = false,
        effort: ReasoningEffort? = ReasoningEffort.CHAT_DEFAULT,
        /** The question's time when this replays an earlier question. */
        askedAtMs: Long? = null,
        /** The question being asked again; no new question row is written for it. */
        reasking: ChatMessage? = null,
        /** Reply ids the re-ask supersedes. */
        superseded: Set<String> = emptySet(),
        retried: Boolean = false,
        images: List<ImageDecodeFrame.Decoded> = emptyList(),
        clearStoredFromMs: Long? = null,
        /** The turn a retry replaced, so it can be put back. */
        replacing: RetriedTurn? = null,
    ) {
        if ((prompt.isBlank() && images.isEmpty()) || _state.value.isStreaming) return

        // A cancelled turn still winding down: wait for it, then send.
        val priorJob = job?.takeIf { it.isCancelled && !it.isCompleted }
        if (priorJob != null) {
            viewModelScope.launch {
                priorJob.join()
                send(prompt, acceptedDegrade, downgradeAskShown, effort, askedAtMs, reasking, superseded, retried, images, clearStoredFromMs, replacing)
            }
            return
        }

        val provider = provider() ?: return
        val attested = ProviderCapability.ATTESTATION in provider.capabilities

        if (acceptedDegrade) {
            session?.rememberConfirmation(
                _state.value.hardwareConfirmRequested || session.sendPending,
                downgradeAskShown,
            )
            _state.update { it.copy(hardwareConfirmRequested = false) }
        }

        val canSee = canSeeImages(provider)
        // Refused images stop the send before any confirmation is declined or a turn begins, so
        // nothing else changes.
        if (images.isNotEmpty() && !canSee) {
            _state.update { it.copy(imageRefusal = "refused") }
            return
        }

        // A plain send while a confirmation is pending declines that confirmation.
        if (!retried && reasking == null &&
            replies.state == ReplyState.AWAITING_CONFIRM
        ) {
            replies.live?.let { fire(ReplyEvent.Decline(it)) }
        }

        val startedAt = now()
        // A pending confirmation has already been declined above even when beginTurn refuses the
        // turn.
        if (!generation.beginTurn(startedAt)) return

        if (reasking != null) setSuperseding(ReplySupersession(superseded))
        var previous = generation.superseding.history(_state.value.messages)
        // A re-ask's history stops before its question, because the question is appended again as
        // the prompt below. Its images travel in outgoingImages.
        if (reasking != null) previous = previous.takeWhile { it.id != reasking.id }
        generation.turnIsFirstMessage =
            reasking == null && !retried && previous.none { it.role == "user" }

        // Ids come from the send time, e.g. startedAt 1000 gives "m-1000" and "a-1000". The reply
        // is timed startedAt + 1, so it orders after a question asked at startedAt.
        val userMessageId = reasking?.id ?: "m-$startedAt"
        val askedAt = askedAtMs ?: startedAt
        val assistantId = "a-$startedAt"
        val threadId = this.threadId ?: ""
        val wantsTimeNotes = ChatGeneration.wantsTimeNotes(
            systemPrompt(),
            provider.effectiveOmitSystemPrompt,
        )
        val policy = DisclosurePolicy.of(
            WhereLocality.of(provider),
            provider.claimsEndToEndEncryption,
        )

        fun noted(text: String, atMs: Long) =
            if (wantsTimeNotes) text + ChatGeneration.timeNote(atMs, policy) else text

        fun wired(message: ChatMessage): List<WireImage> =
            message.images.mapNotNull { image -> imageBytes(image)?.let { WireImage(image.mime, it) } }

        // Tool-call rows and blank assistant replies, such as empty scaffolds, are left out. Only
        // earlier user messages get a time note. The new prompt goes without note or images; its
        // images are sent as promptImages.
        val wire = previous
            .filter { it.toolCall == null && (it.role != "assistant" || it.text.isNotBlank()) }
            .map { message ->
                WireMessage(
                    message.role,
                    if (message.role == "user") noted(message.text, message.createdAtMs) else message.text,
                    wired(message),
                )
            } + WireMessage("user", prompt)
        val outgoingImages = images.map { WireImage(it.mime, it.image) } +
            (reasking?.let { wired(it) } ?: emptyList())
        val messages = ChatGeneration.buildWireMessages(
            wire,
            ChatGeneration.resolvePromptTemplates(systemPrompt(), disclosure = policy),
            provider.effectiveMaxMessages,
            provider.effectiveOmitSystemPrompt,
        )

        val capped = if (provider.isLocal && canSee) {
            ImageHistory.applyOnDevice(messages, outgoingImages) { OnDeviceImage.prepare(it) }
        } else {
            ImageHistory.apply(messages, outgoingImages, canSee)
        }
        val wireHistory = capped.history
        val promptImages = capped.promptImages
        val leftOutNote = capped.leftOut.takeIf { it > 0 }?.let {
            if (canSee) ImageCopy.leftOutForSize(it) else ImageCopy.leftOutCantSee(it)
        }
        // Preview ids follow "$userMessageId#$i", e.g. "m-1000#0". The empty path makes
        // imageBytesFor return null until the stored rows are loaded.
        val shownImages = images.mapIndexed { i, decoded ->
            ChatImage("$userMessageId#$i", decoded.mime, decoded.width, decoded.height, "", decoded.thumbnail)
        }

        _state.update { s ->
            val question = ChatMessage(
                role = "user",
                text = prompt,
                id = userMessageId,
                createdAtMs = askedAt,
                images = shownImages,
            ).takeIf { reasking == null }
            val assistant = ChatMessage(
                role = "assistant",
                text = "",
                streaming = true,
                id = assistantId,
                createdAtMs = startedAt + 1,
            )
            s.copy(
                messages = s.messages + listOfNotNull(question) + assistant,
                thinkHarderLevel = if (effort == ReasoningEffort.THINK_HARDER) {
                    ReasoningEffort.sentValue(
                        ReasoningEffort.For(ReasoningEffort.THINK_HARDER, provider).bodyFields(),
                    )
                } else {
                    null
                },
                pendingOffer = null,
                isStreaming = true,
                isAttested = ProviderCapability.ATTESTATION in provider.capabilities,
                isExecutingTools = false,
                toolStatus = null,
                imagesLeftOut = leftOutNote,
                searchQueries = emptyList(),
                isReading = false,
                error = null,
                turnStartedAtMs = startedAt,
                turnOnDevice = provider.isLocal,
            )
        }

        val chatCompletionsUrl = provider.chatCompletionsUrl
        val model = provider.model
        val providerName = provider.name

        // saveImages runs inside the locked write, so the images are stored in order with the
        // question.
        val writeQuestion: () -> Unit = {
            store { repo, id ->
                writeQuestionStep(
                    repo,
                    id,
                    clearFromMs = clearStoredFromMs,
                    userId = userMessageId,
                    userPrompt = prompt,
                    askedAtMs = askedAt,
                    decodedImages = images,
                )
            }
        }
        // A plain send writes its question now. A retry parks it until the reply row persists. A
        // re-ask writes it only through the supersede save.
        if (reasking == null && !retried) writeQuestion()

        val g = nextGeneration()
        val rowCtx = ReplyRowContext(assistantId, threadId, startedAt + 1)
        replyRows[g] = rowCtx
        if (reasking == null) {
            rowCtx.questionId = userMessageId
            rowCtx.questionText = prompt
            rowCtx.questionImages = images
        }
        // A retried question is saved once its reply row is persisted.
        if (reasking == null && retried) rowCtx.heldQuestion = writeQuestion
        if (reasking != null || retried) {
            // Left null on a plain send, so reverifyHeldTurn returns null for a held plain send.
            rowCtx.retryEffort = effort ?: ReasoningEffort.CHAT_DEFAULT
        }
        if (replacing != null) {
            rowCtx.undo = {
                generation.offerByMessageID.putAll(replacing.offers)
                _state.update {
                    it.copy(
                        messages = replacing.messages,
                        offers = generation.offerByMessageID.toMap(),
                    )
                }
            }
        }

        val place = if (provider.isLocal) ReplyPlace.LOCAL else ReplyPlace.REMOTE
        if (reasking != null) {
            // Restore saves nothing. Replace lands the reply on screen and then writes the
            // question, reply and superseded ids together. No active supersession saves the reply
            // alone.
            rowCtx.supersedeSave = { reply ->
                when (val outcome = generation.superseding.outcome(false, false, reply.content)) {
                    ReplySupersession.Outcome.Restore -> {}

                    is ReplySupersession.Outcome.Replace -> {
                        val question = MessageEntity(userMessageId, threadId, "user", prompt, askedAt)
                        land(outcome.replyIDs, userMessageId, askedAt)
                        store { repo, _ -> supersedeReplies(repo, outcome, question, askedAt, reply) }
                    }

                    null -> store { repo, _ -> persistReplyMessage(repo, reply) }
                }
            }
        }

        val event = if (reasking != null) {
            // Superseded ids not seen before get fresh generations so the machine can track them.
            ReplyEvent.ThinkHarder(g, place, superseded.map { generationOfRow(it) })
        } else if (retried) {
            // Stale replies are other generations created at or after the cut point, plus whatever
            // the machine still tracks as live. distinct() drops a generation that is both stale
            // and replaced.
            val stale = replyRows
                .filter { (key, value) ->
                    key != g && clearStoredFromMs != null && value.createdAtMs >= clearStoredFromMs
                }
                .keys + listOfNotNull(replies.live)
            val replaced = (replacing?.replyIds ?: emptyList()).map { generationOfRow(it) }
            ReplyEvent.Retry(
                g,
                place,
                (stale + replaced).distinct(),
                replacing != null && replacing.restorable,
            )
        } else {
            ReplyEvent.Send(g, place, images.size)
        }
        fire(event)

        val tools = generation.makeGroundingTools(
            provider,
            groundingKey(),
            threadId,
            localContextTokens(provider),
            policy.toolDay(Instant.now()),
            searchKeyTurnedOff(),
        )

        val turnJob = Ref.ObjectRef<Job?>()
        val requestResult = Ref.ObjectRef<RequestResult?>()
        val persisted = Ref.BooleanRef()

        fun stopped(): Boolean = sendStopped(turnJob)

        fun engine(tee: TeeContext?): GenerationEngine {
            val callbacks = SendEngineCallbacks(
                this, g, rowCtx, provider, turnJob, providerName, requestResult, model, threadId,
                startedAt, persisted, tee, assistantId,
            )
            ReasoningControl.note(reasoningControl(provider), provider)
            val transport = makeTransport?.invoke(
                chatCompletionsUrl, model, tee, callbacks, effort, SessionAffinity.id(threadId),
            ) ?: OpenAiTransport(
                chatCompletionsUrl,
                model,
                credential(provider),
                provider.authHeaderName,
                teeContext = tee,
                extraParams = provider.extraParams,
                providerName = providerName,
                effort = effort?.let { ReasoningEffort.For(it, provider) },
                affinityID = SessionAffinity.id(threadId),
            )
            return GenerationEngine(
                transport,
                tools,
                callbacks,
                if (provider.isLocal) 2 else 4,
                lateScope = viewModelScope,
            )
        }

        onTurn?.invoke(true, null, "")
        job = viewModelScope.launch {
            // Captured first so stopped() can answer for the callbacks. Until this line runs,
            // stopped() is false.
            turnJob.element = coroutineContext[Job]
            // The turn stays open from beginTurn until here, however it ends.
            try {
                beforeSend(provider)
                val tee = session?.prepareTurn(provider)
                generation.seedDebugInfo(providerName, model, chatCompletionsUrl, threadId, tee?.e2eePeer != null, now())
                if (!passGate(g, provider, tee, acceptedDegrade)) {
                    _state.update { it.copy(lastError = generation.lastError) }
                    settle()
                    onTurn?.invoke(false, if (generation.lastError != null) TurnOutcome.FAILED else TurnOutcome.STOPPED, threadId)
                    return@launch
                }
                val turnEngine = engine(tee)
                try {
                    turnEngine.run(wireHistory, prompt, promptImages)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // A transport failure that isn't an LlmError yet is named by its network cause.
                    generation.lastError = e as? LlmError ?: LlmError(
                        source = LlmError.Source.Provider(providerName),
                        userMessage = NetworkFailure.of(e, generation.firstTokenTimeMs != null, provider.isSelfHosted, isOnline())
                            .message(providerName),
                        url = chatCompletionsUrl,
                        underlyingError = e,
                    )
                    generation.lastErrorThreadID = threadId
                }
                val last = turnEngine.lastTurn
                // After a stop, nothing is persisted or fired here, and onTurn is not told the turn
                // ended. stop() has already fired UserStop and settled the screen.
                if (stopped()) return@launch
                // Sealed follows the provider's attestation capability, not the session. Elapsed is
                // wall time from send, e.g. started at 1000 and finished at 4500 gives 3500.
                if (!persisted.element) {
                    sendPersistReply(rowCtx, rowCtx.text, generation.groundingSources.toList(), attested, now() - startedAt)
                }
                val error = generation.finishGeneration(
                    providerName, chatCompletionsUrl, threadId, requestResult.element?.toolCalls.orEmpty(), requestResult.element, now(),
                )
                // A keyless search this turn attempted becomes the offer under its reply.
                generation.attachPendingOffer(assistantId)
                _state.update {
                    it.copy(lastError = error, offers = generation.offerByMessageID.toMap(), lastRequestDebugInfo = generation.lastRequestDebugInfo)
                }
                fire(if (error != null) ReplyEvent.Error(g, error.userMessage) else replyEnd(g, last))
                settle()
                onTurn?.invoke(false, if (generation.lastError != null) TurnOutcome.FAILED else TurnOutcome.SUCCEEDED, threadId)
            } finally {
                generation.endTurn()
            }
        }
    }

    /**
     * The send gate of [g]: an attested place's turn goes out only as [postPrepare] decides from
     * the session's verdict. A refusal becomes the turn's error; pending verdicts ask first, and
     * [answerStillChecking] answers; a turn that can't be sealed as allowed returns its question.
     * False when the turn doesn't go out.
     */
    private suspend fun passGate(g: ReplyGeneration, provider: Provider, tee: TeeContext?, acceptedDegrade: Boolean): Boolean {
        val sealed = tee?.e2eePeer != null
        val session = this.session?.takeIf { ProviderCapability.ATTESTATION in provider.capabilities }
        if (session == null) {
            fire(ReplyEvent.GatePassed(g, sealed, null))
            return true
        }
        val accepted = acceptedDegrade || session.hasConfirmed(true)
        var asked = false
        when (val next = postPrepare(session.sendPolicyAfterConfirmations, accepted, session.sendPending, sealed)) {
            is PostPrepare.Refuse -> {
                generation.lastError = LlmError(LlmError.Source.Provider(provider.name), next.refusal)
                fire(ReplyEvent.GateRefused(g))
                return false
            }
            PostPrepare.ConfirmPending -> {
                val answer = CompletableDeferred<Boolean>()
                stillChecking = answer
                _state.update { it.copy(hardwareConfirmRequested = true, pendingAskKind = session.pendingKind ?: it.pendingAskKind) }
                fire(ReplyEvent.GateNeedsConfirm(g))
                if (!answer.await()) return false
                session.rememberConfirmation(true)
                asked = true
            }
            PostPrepare.Proceed -> {}
        }
        // Only a verdict that allows a sealed send refuses one that couldn't be sealed; a degrade
        // the user accepted goes out plain.
        if (session.sendPolicy == TrustSendPolicy.ALLOW && mustRefuseUnsealedSend(provider, tee)) {
            generation.lastError = LlmError(LlmError.Source.Provider(provider.name), UNSEALED_SEND_REFUSED)
            fire(ReplyEvent.GateWouldGoPlain(g))
            return false
        }
        val mark = session.sentBeforeConfirmedMark(sealed)
        fire(if (asked) ReplyEvent.Confirm(g, mark) else ReplyEvent.GatePassed(g, sealed, mark))
        return true
    }

    fun stop() {
        // UserStop is fired before the engine and job are stopped, so the machine's effects apply
        // while the turn's contexts still exist. It fires even with no live reply.
        fire(ReplyEvent.UserStop)
        generation.stop()
        job?.cancel()
        restoreSuperseded()
        settle()
    }

    /** The thread was deleted: the machine is told, later writes are dropped, and the turn stops. */
    fun threadDeleted() {
        fire(ReplyEvent.DeleteChat)
        // Set before stop() so writes caused by its UserStop effects are dropped. Writes from
        // DeleteChat's own effects were issued before this flag was set.
        threadGone = true
        stop()
    }

    /** Called when the ViewModel is cleared. */
    var onCleared: (() -> Unit)? = null

    override fun onCleared() {
        onCleared?.invoke()
        super.onCleared()
    }

    /**
     * Runs a repository write for this screen's thread, in call order. Nothing is written
     * without a repository or thread, or once the thread is deleted.
     */
    private fun store(write: suspend (ChatRepository, threadId: String) -> Unit) {
        val repo = repo ?: return
        val id = threadId ?: return
        // threadGone is checked here and again inside the lock, because a write can wait behind
        // others while the thread is deleted.
        if (threadGone) return
        viewModelScope.launch {
            try {
                // A write for a thread deleted meanwhile is skipped inside the lock.
                writes.withLock { if (!threadGone) write(repo, id) }
            } catch (e: CancellationException) {
                // Cancellation is rethrown, not logged. Other failures propagate while the thread
                // exists and are only logged once it is gone.
                throw e
            } catch (e: Exception) {
                // Failures are only swallowed once the thread is gone.
                if (!threadGone) throw e
                TurnWarnings.log("write to deleted thread dropped: $e")
            }
        }
    }

    /** Declines every open search offer and retries the last question without it. */
    fun disableWebSearchAndRetry() {
        generation.declineOffer(threadId ?: "", _state.value.offers.keys)
        _state.update { it.copy(offers = emptyMap()) }
        retryLastTurn()
    }

    /** Retries the latest user message. */
    fun retryLastTurn(
        acceptedDegrade: Boolean = false,
        downgradeAskShown: Boolean = false,
        effort: ReasoningEffort = ReasoningEffort.CHAT_DEFAULT,
    ) = _state.value.messages.lastOrNull { it.role == "user" }?.let {
        // Does nothing when there is no user message.
        retry(it, acceptedDegrade, downgradeAskShown, effort)
    } ?: Unit

    /** Replays [replyId]'s question with [ReasoningEffort.THINK_HARDER]. */
    fun thinkHarder(replyId: String, acceptedDegrade: Boolean = false) {
        if (!canThinkHarder(replyId)) return
        question(replyId)?.let { retry(it, acceptedDegrade, false, ReasoningEffort.THINK_HARDER) }
    }

    /**
     * Whether [replyId] can be replayed with more reasoning: it must be the last message, an
     * assistant reply, not streaming, and the provider must support the stronger tier.
     */
    fun canThinkHarder(replyId: String): Boolean {
        val s = _state.value
        val tip = s.messages.lastOrNull() ?: return false
        if (s.isStreaming || tip.id != replyId || tip.role != "assistant") return false
        val provider = provider() ?: return false
        return ReasoningEffort.canThinkHarder(reasoningControl(provider), provider)
    }

    /** The question a reply answered, or null if there is none before it. */
    fun question(answeredBy: String): ChatMessage? {
        val messages = _state.value.messages
        // A reply at index 0 or one not found has no question.
        val askedIndex = messages.indexOfFirst { it.id == answeredBy }.takeIf { it > 0 } ?: return null
        return messages.subList(0, askedIndex).lastOrNull { it.role == "user" }
    }

    /** Stamps the most recent assistant message with [sources] and the send's seal. */
    internal fun stampLastAssistant(sources: List<GroundingSource>, isE2EE: Boolean) = _state.update { s ->
        val idx = s.messages.indexOfLast { it.role == "assistant" }
        // With no assistant message the state is left unchanged.
        if (idx < 0) {
            s
        } else {
            val messages = s.messages.toMutableList()
            messages[idx] = messages[idx].copy(sources = sources, isE2EE = isE2EE)
            s.copy(messages = messages)
        }
    }

    /** Declines every open search offer. */
    fun dismissOffer() {
        generation.declineOffer(threadId ?: "", _state.value.offers.keys)
        _state.update { it.copy(offers = emptyMap()) }
    }

    /** Records the search key and retries the latest question once the key is in place. */
    fun acceptSearchKey(key: String) {
        onBraveKey(key)
        val last = _state.value.messages.lastOrNull { it.role == "user" } ?: return
        generation.pendingSearchRetry = ChatGeneration.PendingSearchRetry(
            threadId ?: "",
            last.id,
        )
        runPendingSearchRetryIfReady()
    }

    /** Runs the pending search retry when a search key exists and it belongs to this thread. */
    private fun runPendingSearchRetryIfReady() {
        val pending = generation.pendingSearchRetry ?: return
        // The pending retry is cleared before the checks, so a missing key or another thread's
        // retry is dropped, not kept for later.
        generation.pendingSearchRetry = null
        if (groundingKey().isNullOrEmpty()) return
        if (pending.threadID != (threadId ?: "")) return
        val message = _state.value.messages.firstOrNull { it.id == pending.userMessageID } ?: return
        retry(message)
    }

    /** Clears the place request once the screen has shown it. */
    fun placeRequestShown() = _state.update { it.copy(needsPlace = false) }

    /** Clears the hardware-trust confirmation request once the screen has shown it. */
    fun hardwareConfirmShown() = _state.update {
        it.copy(hardwareConfirmRequested = false)
    }

    /**
     * Declines the held turn and returns the effort it was sent with, when the machine was
     * awaiting its confirmation.
     */
    fun reverifyHeldTurn(): ReasoningEffort? {
        // The effort is read before the decline, because the decline ends the awaiting state.
        val heldEffort = replies.live
            ?.takeIf { replies.state == ReplyState.AWAITING_CONFIRM }
            ?.let { replyRows[it]?.retryEffort }
        answerStillChecking(false)
        return heldEffort
    }

    /** The reply coordinate to compare against after a reverify. */
    fun reverifyCapture(): Int = lastGeneration

    /**
     * Waits for the attestation outcome and decides how to continue. Null when there is no
     * session or a newer turn started since [captured].
     */
    suspend fun afterReverify(
        wasHardBlock: Boolean,
        captured: Int,
    ): AfterReverify? {
        val session = session ?: return null
        session.attestationOutcome(10000L)
        // Any generation allocated since capture counts as a newer turn, including ones created
        // for rows not seen before.
        if (lastGeneration != captured) return null
        // BLOCK is checked first. GO needs both no hard block and no E2EE confirmation; anything
        // else asks.
        if (session.sendPolicy == TrustSendPolicy.BLOCK) return AfterReverify.BLOCKED
        if (!wasHardBlock && !session.requiresE2EEConfirmation) return AfterReverify.GO
        return AfterReverify.ASK
    }

    fun confirmStillChecking() {
        session?.takeIf { it.sendPending }?.rememberConfirmation(true)
    }

    enum class AfterReverify {
        ASK,
        BLOCKED,
        GO,
    }

    /**
     * Replays [from]. A think-harder keeps the transcript and supersedes the replies after the
     * question; a plain retry cuts the transcript back before the question and remembers what
     * it removed so it can be put back.
     */
    private fun retry(
        from: ChatMessage,
        acceptedDegrade: Boolean = false,
        downgradeAskShown: Boolean = false,
        effort: ReasoningEffort = ReasoningEffort.CHAT_DEFAULT,
    ) {
        if (_state.value.isStreaming) return
        if (provider() == null) {
            _state.update { it.copy(needsPlace = true) }
            return
        }
        val shown = _state.value.messages
        val promptIndex = shown.indexOfFirst { it.id == from.id }
        if (promptIndex < 0) return
        if (effort == ReasoningEffort.THINK_HARDER) {
            _state.update { it.copy(pendingOffer = null, error = null) }
            // Every message after the question is superseded, so the transcript stays until the
            // new reply lands or is restored.
            val superseded = _state.value.messages.drop(promptIndex + 1).map { it.id }.toSet()
            send(
                prompt = from.text,
                acceptedDegrade = acceptedDegrade,
                downgradeAskShown = downgradeAskShown,
                effort = effort,
                reasking = from,
                superseded = superseded,
            )
            return
        }
        val kept = shown.take(promptIndex)
        val belowAnchor = shown.drop(promptIndex).map { it.id }.toSet()
        // The whole transcript and the offers below the question are remembered, so a restored
        // retry can put them back.
        val prior = RetriedTurn.of(
            shown,
            shown.drop(promptIndex),
            generation.offerByMessageID.filterKeys { it in belowAnchor },
        )
        generation.offerByMessageID.keys.removeAll(belowAnchor)
        _state.update {
            it.copy(
                messages = kept,
                pendingOffer = null,
                offers = generation.offerByMessageID.toMap(),
            )
        }
        // The original question time is kept. Stored rows from that time on are cleared when the
        // question is written.
        send(
            prompt = from.text,
            acceptedDegrade = acceptedDegrade,
            downgradeAskShown = downgradeAskShown,
            effort = effort,
            askedAtMs = from.createdAtMs.takeUnless { effort == ReasoningEffort.THINK_HARDER },
            retried = true,
            clearStoredFromMs = from.createdAtMs,
            replacing = prior,
        )
    }

    /**
     * Streams [text] into the trailing message. The elapsed time is stamped when the text
     * first closes a think block. [swapped], when given, replaces the supersession.
     */
    internal fun replaceStreamingText(text: String, swapped: ReplySupersession? = null) {
        if (swapped != null) generation.superseding = swapped
        val at = now()
        _state.update { s ->
            NavTrace.count("stream.received", text.length.toLong())
            // Whatever message is last receives the text. With an empty transcript the state is
            // unchanged.
            val last = s.messages.lastOrNull() ?: return@update s
            // The first recorded time wins. Otherwise it is stamped when the text first holds
            // "</think>" during streaming, e.g. a turn started at 1000 with that text arriving at
            // 3200 gives 2200.
            val generatingTimeMs = last.generatingTimeMs
                ?: s.turnStartedAtMs
                    ?.takeIf { last.streaming && text.contains("</think>") }
                    ?.let { at - it }
            s.copy(
                messages = s.messages.dropLast(1) + last.copy(text = text, generatingTimeMs = generatingTimeMs),
                superseding = swapped ?: s.superseding,
            )
        }
    }

    private fun setSuperseding(value: ReplySupersession) {
        generation.superseding = value
        _state.update { it.copy(superseding = value) }
    }

    /**
     * Lands a superseding reply: the old replies leave the transcript and the question takes
     * [askedAt] as its time.
     */
    private fun land(oldIds: Set<String>, questionId: String, askedAt: Long) {
        generation.superseding = ReplySupersession()
        generation.offerByMessageID.keys.removeAll(oldIds)
        _state.update { s ->
            val messages = s.messages
                .filterNot { it.id in oldIds }
                .map { if (it.id == questionId) it.copy(createdAtMs = askedAt) else it }
            s.copy(
                messages = messages,
                superseding = ReplySupersession(),
                offers = generation.offerByMessageID.toMap(),
            )
        }
    }

    /**
     * Ends an active supersession: the transcript is cut back after the last superseded reply
     * and the supersession is cleared.
     */
    internal fun restoreSuperseded() {
        val active = generation.superseding
        if (!active.isActive) return
        generation.superseding = ReplySupersession()
        _state.update { s ->
            val anchorQ = s.messages.indexOfLast { it.id in active.replyIDs }
            // Everything after the last superseded reply, such as the re-ask's streaming reply, is
            // cut. With no superseded reply on screen the transcript is kept.
            val kept = if (anchorQ >= 0) s.messages.take(anchorQ + 1) else s.messages
            s.copy(
                messages = kept,
                superseding = ReplySupersession(),
            )
        }
    }

    /**
     * Settles a streaming turn: drops an empty assistant scaffold without a marker, stamps
     * the elapsed time on a still-streaming reply, and clears the turn's state.
     */
    internal fun settle() {
        val endedMs = now()
        _state.update { s ->
            val messages = s.messages.toMutableList()
            val elapsedTimeMs = s.turnStartedAtMs?.let { endedMs - it }
            val tail = messages.lastOrNull()
            // A blank assistant tail with a marker stays, so the marker remains visible. After a
            // removal, the new tail is the one marked as done streaming.
            if (tail != null && tail.role == "assistant" && tail.text.isBlank() && tail.marker == null) {
                messages.removeAt(messages.lastIndex)
            }
            messages.lastOrNull()?.let { last ->
                val lastIndex = messages.lastIndex
                // Only a message still streaming gets the stamp; an ended one keeps its own.
                val timing = when {
                    // A recorded time, for example from a think block, takes precedence over the
                    // turn's elapsed time.
                    last.generatingTimeMs != null -> last.generatingTimeMs
                    last.streaming -> elapsedTimeMs
                    else -> null
                }
                messages[lastIndex] = last.copy(streaming = false, generatingTimeMs = timing)
            }
            s.copy(
                messages = messages,
                thinkHarderLevel = null,
                isStreaming = false,
                isAttested = false,
                isExecutingTools = false,
                toolStatus = null,
                isReading = false,
                turnStartedAtMs = null,
                turnOnDevice = false,
            )
        }
    }
}
