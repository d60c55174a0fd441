package ai.galdator.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

// MARK: - Activity chip

@Composable
internal fun ChatScreenChip(
    chatState: ChatUiState,
    chipClockMs: MutableState<Long>,
) {
    // Reading chipClockMs.value here makes every clock tick recompose the chip. Elapsed time is
    // fractional: a start of 1000 ms and a clock of 4500 ms show 3.5 s.
    ActivityChip(
        state = ActivityState.of(
            isExecutingTools = chatState.isExecutingTools,
            sourceCount = chatState.sources.size,
            wait = chatState.providerWait,
            nowMs = chipClockMs.value,
            thinkingHarder = chatState.superseding.isActive,
            // Engine-load line only for on-device turns; null for cloud turns.
            loadLine = if (chatState.turnOnDevice) {
                EngineLoadObserver.shared.line(chatState.turnStartedAtMs, chipClockMs.value)
            } else {
                null
            },
            gateWaiting = chatState.waitingForVerification,
        ),
        // Seconds elapsed since the turn started, or null when no turn is running.
        elapsedSeconds = chatState.turnStartedAtMs?.let { start ->
            (chipClockMs.value - start) / 1000.0
        },
    )
}
