package ai.galdator.app

import ai.galdator.inference.ProviderWait

/**
 * What the in-chat activity indicator says the app is waiting on. Pure decision logic.
 * Precedence is deliberate: real signals (a running search, found sources) outrank the
 * fallback "Thinking".
 */
internal sealed interface ActivityState {
    /** A web search is running. */
    data object Searching : ActivityState

    /** A web search produced this many results; point at them. */
    data class SourcesFound(val count: Int) : ActivityState

    /** Shown instead of [Thinking] when the thinking-harder flag is set. */
    data object ThinkingHarder : ActivityState

    /** Waiting on the named provider. */
    data class WaitingForProvider(val providerName: String) : ActivityState

    /** The fallback while waiting on the model from no richer signal: "Thinking". */
    data object Thinking : ActivityState

    /**
     * Loading the on-device model. [line] is the already resolved text to show.
     */
    data class LoadingModel(val line: String) : ActivityState

    /**
     * Waiting on the verification gate.
     */
    data object WaitingForVerification : ActivityState

    /**
     * Resolve what to show while a send is in flight. [isExecutingTools] is true while a
     * search is running; [sourceCount] is how many sources the last search produced.
     * [wait] (with [nowMs]) names a provider being waited on; when it is null the
     * indicator falls through to [Thinking] or [ThinkingHarder] depending on
     * [thinkingHarder].
     */
    companion object {
        /**
         * sourceCount only matters while isExecutingTools is true; otherwise it is ignored.
         */
        fun of(
            isExecutingTools: Boolean,
            sourceCount: Int,
            wait: ProviderWait? = null,
            nowMs: Long = 0L,
            thinkingHarder: Boolean = false,
            loadLine: String? = null,
            gateWaiting: Boolean = false,
        ): ActivityState = when {
            // Order matters: the first matching branch wins. A running search shows the source
            // count once it is above zero, else Searching.
            isExecutingTools && sourceCount > 0 -> SourcesFound(sourceCount)
            isExecutingTools -> Searching
            // Model loading and the verification gate outrank any provider wait and the Thinking
            // fallbacks.
            loadLine != null -> LoadingModel(loadLine)
            gateWaiting -> WaitingForVerification
            // A wait shows only when shownSeconds returns non-null for nowMs; otherwise even a
            // present wait falls through to Thinking.
            wait?.shownSeconds(nowMs) != null -> WaitingForProvider(wait.providerName)
            thinkingHarder -> ThinkingHarder
            else -> Thinking
        }
    }
}
