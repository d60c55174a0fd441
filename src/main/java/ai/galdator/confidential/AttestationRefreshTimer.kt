package ai.galdator.confidential

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

// Waits ten minutes between attestation refreshes.
private class AttestationRefreshTimer { suspend operator fun CoroutineScope.invoke() = delay(600000L) }
