package ai.galdator.chat

import kotlin.comparisons.maxOf

/**
 * Runs one reply at a time: [handle] turns events into the effects the host applies.
 * [live] is the generation of the current run, if any.
 */
class ReplyMachine(highest: ReplyGeneration = ReplyGeneration(0)) {

    /** What started a run; decides which rows are persisted and how a declined gate ends. */
    enum class Origin {
        /** Composer Send. */
        SEND,

        /** Resend of an earlier turn, replacing its rows. */
        RETRY,

        /** A retry that supersedes the earlier rows. */
        THINK_HARDER,

        /** The decrypt-failure card's retry. */
        REVERIFY_RETRY,

        /** Resume of an interrupted run. */
        AUTO_RESUME,
    }

    var state: ReplyState = ReplyState.IDLE
        private set

    /** The current run's generation, or null when none is running. */
    val live: ReplyGeneration?
        get() = current?.id

    /** Whether an interrupted local run may be resumed by [ReplyEvent.AutoResume]. */
    var resumeArmed: Boolean = false
        private set

    /** Highest generation ever started; a [ReplyEvent.ReverifyRetry] must have captured it. */
    var highest: ReplyGeneration = highest
        private set

    private class Live(
        val id: ReplyGeneration,
        val place: ReplyPlace,
        val supersedes: List<ReplyGeneration>,
        val origin: Origin,
        val images: Int = 0,
        val replaces: List<ReplyGeneration> = emptyList(),
        val restorable: Boolean = false,
        var sent: Boolean = false,
        var text: String = "",
        var sources: Int = 0,
        var sentBeforeConfirmed: String? = null,
    ) {
        val hasText: Boolean get() = text.isNotBlank()

        /** Resend-family origins are only unsent before their request is sent. */
        val unsentRetry: Boolean get() = origin in RETRY_FAMILY && !sent
    }

    private var current: Live? = null

    /** Feed one event; returns the effects the host should apply, in order. Stale taps drop here. */
    fun handle(event: ReplyEvent): List<ReplyEffect> {
        // Only events for the live generation act.
        val stamped = event.speaksFor
        // An event stamped for another generation is dropped; with no current run, every stamped
        // event is stale.
        if (stamped != null && stamped != current?.id) return listOf(ReplyEffect.IgnoreStale(stamped))

        // A snapshot that no longer matches the highest generation is stale.
        if (event is ReplyEvent.ReverifyRetry && event.captured != highest) {
            return listOf(ReplyEffect.IgnoreStale(event.captured))
        }

        if (event is ReplyEvent.Send) {
            // Send does not overtake. Retry, ReverifyRetry and ThinkHarder retire the live run
            // instead.
            if (state.isLive) return listOf(ReplyEffect.RefuseSendKeepDraft)
            return listOf(
                ReplyEffect.PersistQuestion(event.generation, event.images),
            ) + start(event.generation, event.place, emptyList(), emptyList(), Origin.SEND, images = event.images)
        }
        if (event is ReplyEvent.Retry) {
            // retire() must run before start(), which overwrites current.
            return retire() + start(event.generation, event.place, event.replaces, emptyList(), Origin.RETRY, restorable = event.restorable)
        }
        if (event is ReplyEvent.ReverifyRetry) {
            return retire() + start(event.generation, event.place, event.replaces, emptyList(), Origin.REVERIFY_RETRY, restorable = event.restorable)
        }
        if (event is ReplyEvent.ThinkHarder) {
            return retire() + start(event.generation, event.place, emptyList(), event.supersedes, Origin.THINK_HARDER)
        }
        if (event is ReplyEvent.AutoResume) {
            // No retire is needed because an interrupted run has already cleared current.
            if (state != ReplyState.INTERRUPTED || !resumeArmed) return emptyList()
            return start(event.generation, event.place, event.replaces, emptyList(), Origin.AUTO_RESUME, restorable = event.restorable)
        }
        if (event == ReplyEvent.LaunchRecovery) {
            if (state != ReplyState.INTERRUPTED) return emptyList()

            // The state stays INTERRUPTED, but a later AutoResume is refused.
            resumeArmed = false

            return listOf(ReplyEffect.ShowMarker(ReplyMarker.DIDNT_FINISH), ReplyEffect.DisarmResume)
        }

        val run = current ?: return emptyList()
        // Events that reach a run whose state is no longer live are ignored.
        if (!state.isLive) return emptyList()

        if (event == ReplyEvent.UserStop) return listOf(ReplyEffect.CancelEngine(run.id)) + end(ReplyState.STOPPED)
        if (event == ReplyEvent.AppKilled) {
            // A sent run that supersedes nothing lands INTERRUPTED; anything else lands RESTORED.
            current = null

            // No effects are emitted. An unsent resend lands RESTORED so that the rows it would
            // replace stand.
            state = if (run.supersedes.isEmpty() && !run.unsentRetry) ReplyState.INTERRUPTED else ReplyState.RESTORED

            return emptyList()
        }

        if (event == ReplyEvent.DeleteChat) {
            // Deleting the chat discards this run's row, and the rows an unsent resend replaces.
            current = null
            state = ReplyState.DISCARDED

            return listOf(
                ReplyEffect.CancelEngine(run.id),
                ReplyEffect.DeleteRows((if (run.unsentRetry) run.replaces else emptyList()) + run.id),
            )
        }

        if (state == ReplyState.GATING && event is ReplyEvent.GatePassed) return sendOut(run, event.sentBeforeConfirmed)
        if (state == ReplyState.AWAITING_CONFIRM && event is ReplyEvent.Confirm) return sendOut(run, event.sentBeforeConfirmed)
        if (state == ReplyState.GATING && event is ReplyEvent.GateNeedsConfirm) {
            state = ReplyState.AWAITING_CONFIRM

            return listOf(ReplyEffect.AskUser(run.id))
        }
        if (state == ReplyState.GATING && event is ReplyEvent.GateRefused) return end(ReplyState.FAILED)
        if (
            (state == ReplyState.AWAITING_CONFIRM &&
                (event is ReplyEvent.Decline || event is ReplyEvent.GateRefused || event is ReplyEvent.GateWouldGoPlain)) ||
            (state == ReplyState.GATING && event is ReplyEvent.GateWouldGoPlain)
        ) {
            // Nothing was sent: a send returns its question to the composer and drops its row;
            // other origins end as stopped.
            if (run.origin != Origin.SEND) return end(ReplyState.STOPPED)

            current = null
            state = ReplyState.RETURNED

            // Drops the row that start() persisted for the send.
            return listOf(ReplyEffect.ReturnQuestionToComposer(run.id), ReplyEffect.DeleteRows(listOf(run.id)))
        }

        if (
            (state == ReplyState.REQUESTING && event is ReplyEvent.FirstToken) ||
            ((state == ReplyState.REQUESTING || state == ReplyState.STREAMING) && event is ReplyEvent.Token)
        ) {
            // The cast holds because the condition admits only FirstToken or Token.
            val text = if (event is ReplyEvent.FirstToken) event.text else (event as ReplyEvent.Token).text
            // gotFirst is read before appending. Whitespace-only text leaves hasText false, so
            // each token counts as first until non-blank text arrives.
            val gotFirst = !run.hasText

            run.text += text
            state = ReplyState.STREAMING

            // The first text of a run that supersedes others swaps the superseded display.
            return if (gotFirst && run.supersedes.isNotEmpty()) listOf(ReplyEffect.SwapSupersededDisplay(run.id)) else emptyList()
        }

        if ((state == ReplyState.REQUESTING || state == ReplyState.STREAMING) && event is ReplyEvent.ToolRound) {
            state = ReplyState.TOOL_RUNNING

            return emptyList()
        }
        if (state == ReplyState.TOOL_RUNNING && event is ReplyEvent.ToolResult) {
            // Sources accumulate across every tool result of the run.
            run.sources += event.sources

            return emptyList()
        }
        if (state == ReplyState.TOOL_RUNNING && event is ReplyEvent.ToolRoundEnded) {
            // Returning to REQUESTING lets FirstToken or Token resume the stream after the tool
            // round.
            state = ReplyState.REQUESTING

            return emptyList()
        }

        if ((state == ReplyState.REQUESTING || state == ReplyState.STREAMING) && event is ReplyEvent.Finish) {
            // A finish with no text fails whatever its reason.
            if (!run.hasText) return end(ReplyState.FAILED)

            // LENGTH and CONTENT_FILTER keep the text but end as CUT_OFF.
            return end(if (event.reason == FinishReason.LENGTH || event.reason == FinishReason.CONTENT_FILTER) ReplyState.CUT_OFF else ReplyState.COMPLETE)
        }
        if ((state == ReplyState.REQUESTING || state == ReplyState.STREAMING) && event is ReplyEvent.StreamEndedWithoutDone) {
            return end(if (run.hasText) ReplyState.CUT_OFF else ReplyState.FAILED)
        }
        if (event is ReplyEvent.DecryptFailed && state.isEngineLive) return end(ReplyState.DECRYPT_FAILED)
        if (event is ReplyEvent.Error && state.isEngineLive) return end(ReplyState.FAILED)

        if (event == ReplyEvent.AppBackgrounded && state.isEngineLive && run.place == ReplyPlace.LOCAL) {
            val pullContinuity = run.supersedes.isEmpty()

            // end() runs first and clears current. resumeArmed is set after it, so the armed flag
            // reflects this interruption.
            return listOf(ReplyEffect.CancelEngine(run.id)) + end(ReplyState.INTERRUPTED).also {
                resumeArmed = pullContinuity
            } + if (pullContinuity) listOf(ReplyEffect.ArmResume) else emptyList()
        }
        // Remote runs never arm a resume.
        if (event == ReplyEvent.BackgroundTimeExpired && state.isEngineLive && run.place == ReplyPlace.REMOTE) {
            return listOf(ReplyEffect.CancelEngine(run.id)) + end(ReplyState.INTERRUPTED)
        }

        return emptyList()
    }


    /** The gate cleared for [live]: record the gate's result and send the request. */
    private fun sendOut(live: Live, sentBeforeConfirmed: String?): List<ReplyEffect> {
        live.sentBeforeConfirmed = sentBeforeConfirmed

        // An unsent resend replaces the old turn's rows with its own row now.
        val promote = if (live.unsentRetry) {
            listOf(
                ReplyEffect.DeleteRows(live.replaces),
                ReplyEffect.PersistRow(live.id, ReplyRow(ReplyStatus.INTERRUPTED, "", 0, sentBeforeConfirmed)),
            )
        } else {
            emptyList()
        }

        // From here on, retire, AppKilled and end treat the run as sent.
        live.sent = true
        state = ReplyState.REQUESTING

        return promote + listOf(
            ReplyEffect.PersistSentBeforeConfirmed(live.id, sentBeforeConfirmed),
            ReplyEffect.SendRequest(live.id, live.images),
        )
    }

    private fun start(
        g: ReplyGeneration,
        place: ReplyPlace,
        replaces: List<ReplyGeneration>,
        supersedes: List<ReplyGeneration>,
        origin: Origin,
        images: Int = 0,
        restorable: Boolean = false,
    ): List<ReplyEffect> {
        // highest never decreases, even when a lower generation starts.
        current = Live(
            id = g,
            place = place,
            supersedes = supersedes,
            origin = origin,
            images = images,
            replaces = replaces,
            restorable = restorable,
        ); highest = maxOf(highest, g)

        // A new run disarms any pending resume.
        resumeArmed = false
        state = ReplyState.GATING

        // Sends and think-harder runs that supersede nothing persist their own row before the gate.
        if (origin == Origin.SEND || origin == Origin.THINK_HARDER) {
            val persist = buildList {
                // SEND always passes empty supersedes, so a send always persists its row here.
                if (supersedes.isEmpty()) {
                    add(ReplyEffect.PersistRow(g, ReplyRow(ReplyStatus.INTERRUPTED, "", 0, null)))
                }
            }

            return persist + ReplyEffect.StartGate(g)
        }

        return listOf(ReplyEffect.StartGate(g))
    }

    /**
     * User overtake: retire the running generation. A sent run that supersedes nothing keeps
     * its partial on a stopped row.
     */
    private fun retire(): List<ReplyEffect> {
        val run = current ?: return emptyList()
        // retire sets no state; the start() that follows sets GATING.
        if (!state.isLive) return emptyList()

        current = null

        // An unsent resend only cancels, because the rows it would replace are left as they are.
        return if (run.supersedes.isEmpty() && !run.unsentRetry) {
            listOf(
                ReplyEffect.CancelEngine(run.id),
                ReplyEffect.PersistRow(run.id, ReplyRow(ReplyStatus.STOPPED, run.text, run.sources, run.sentBeforeConfirmed)),
            )
        } else {
            listOf(ReplyEffect.CancelEngine(run.id))
        }
    }

    private fun end(target: ReplyState): List<ReplyEffect> {
        val run = current ?: return emptyList()
        // A target without a status returns nothing and leaves the run current.
        val status = target.status ?: return emptyList()

        current = null

        // isDone = the clean finishes; only they delete the superseded generations' rows.
        // A run that supersedes others and does not finish cleanly persists nothing.
        val isDone = target == ReplyState.COMPLETE || target == ReplyState.CUT_OFF
        if (run.supersedes.isNotEmpty() && !isDone) {
            state = ReplyState.RESTORED

            return if (target == ReplyState.FAILED || target == ReplyState.DECRYPT_FAILED) listOf(ReplyEffect.ShowLastRequestCard) else emptyList()
        }

        // An unsent restorable resend persists nothing either.
        if (run.unsentRetry && run.restorable) {
            state = ReplyState.RESTORED

            return if (target == ReplyState.FAILED) listOf(ReplyEffect.ShowLastRequestCard) else emptyList()
        }

        state = target

        return buildList {
            // An unsent resend replaces the old turn's rows.
            if (run.unsentRetry) add(ReplyEffect.DeleteRows(run.replaces))

            // Text is written only for targets whose keepsText is set; other targets persist an
            // empty text.
            add(ReplyEffect.PersistRow(run.id, ReplyRow(status, if (target.keepsText) run.text else "", run.sources, run.sentBeforeConfirmed)))

            // The superseded rows are deleted only after the new row is persisted.
            if (isDone && run.supersedes.isNotEmpty()) add(ReplyEffect.DeleteRows(run.supersedes))

            target.marker?.let { add(ReplyEffect.ShowMarker(it)) }
            if (target == ReplyState.FAILED) add(ReplyEffect.ShowLastRequestCard)
        }
    }

    private companion object {
        /**
         * SEND and THINK_HARDER are excluded, so they are never unsentRetry.
         */
        val RETRY_FAMILY = setOf(Origin.RETRY, Origin.REVERIFY_RETRY, Origin.AUTO_RESUME)
    }
}
