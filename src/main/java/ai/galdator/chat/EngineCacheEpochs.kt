package ai.galdator.chat

/**
 * The engine-cache epoch state machine. One object both mutates the guard state and describes the result as an
 * [Effect] for the host to carry out.
 *
 * * [build] found resident → [Effect.Reuse]; in flight → [Effect.JoinBuild]; else the host builds, at [epoch].
 * * [evict] bumps the epoch and empties the slot.
 * * [initialized] reports a landed build: [Effect.Insert] only when the epoch still matches *and* a build is in
 * flight, else [Effect.ReleaseStale].
 */
class EngineCacheEpochs {
    sealed interface Effect {
        /** Host: begin a build stamped with [epoch]. */
        data class StartBuild(
            val epoch: Int,
        ) : Effect

        /** Host: another build is in flight; await its result instead. */
        data object JoinBuild : Effect

        /** Host: the model is resident; reuse it. */
        data object Reuse : Effect

        /** Host: the epoch was bumped to [epoch] and the slot emptied. */
        data class Bumped(
            val epoch: Int,
        ) : Effect

        /** Host: the landed build is current; insert it. */
        data object Insert : Effect

        /** Host: the landed build is stale; release it. */
        data object ReleaseStale : Effect
    }

    var epoch = 0
        private set

    var state = State.EMPTY
        private set

    /**
     * At most one model is held, so this is always 0 or 1.
     */
    val residentCount: Int get() = if (state == State.RESIDENT) 1 else 0

    fun build(): Effect =
        when (state) {
            State.EMPTY -> {
                // Set before returning, so a second build() call joins this build instead of
                // starting another.
                state = State.BUILDING
                Effect.StartBuild(epoch)
            }

            State.BUILDING -> {
                Effect.JoinBuild
            }

            State.RESIDENT -> {
                Effect.Reuse
            }
        }

    fun evict(): Effect {
        // Every build stamped with an older epoch now gets ReleaseStale. Evicting mid-build also
        // clears BUILDING, so the next build() starts fresh.
        epoch += 1
        state = State.EMPTY
        return Effect.Bumped(epoch)
    }

    /** [Effect.Insert] is only reachable while [epoch] is still the live build in flight. */
    fun initialized(epoch: Int): Effect =
        if (epoch == this.epoch && state == State.BUILDING) {
            // A second report for the same epoch finds RESIDENT and gets ReleaseStale, so Insert
            // happens at most once per epoch.
            state = State.RESIDENT
            Effect.Insert
        } else {
            Effect.ReleaseStale
        }

    enum class State(
        val rawValue: String,
    ) {
        EMPTY("empty"),
        BUILDING("building"),
        RESIDENT("resident"),
    }
}
