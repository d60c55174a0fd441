/*
 * Passes each collected string to the latest change callback, skipping strings equal to the
 * current value.
 */
package ai.galdator.app

import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class LatestChangeCollector<T>(
  private val latestValue: State<String>,
  private val latestChange: State<(String) -> Unit>,
) : FlowCollector<String> {
  override suspend fun emit(value: String) {
    // Both states are read at emit time, so newer values and callbacks apply without restarting
    // collection.
    if (value != latestValue.value) latestChange.value(value)
  }
}
