/*
 * Removes one tile from the list and bumps tileTick so readers of the counter update.
 */
package ai.galdator.app

import androidx.compose.runtime.MutableState

internal fun removeTileEntry(
  tiles: MutableList<IntArray>,
  tile: IntArray,
  tileTick: MutableState<Int>,
) {
  // IntArray equality is by identity, so only this exact array instance is removed.
  tiles.remove(tile)
  tileTick.value++
}
