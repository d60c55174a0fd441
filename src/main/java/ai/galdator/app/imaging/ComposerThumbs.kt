package ai.galdator.app.imaging

object ComposerThumbs {

  data class Shown(
    val key: Int,
    val leaving: Boolean,
  )

  /**
   * The composer row for one state update: the chips in [current], in order,
   * with chips from [shown] that are gone from [current] but listed in [xed]
   * kept in their old place and marked leaving. Each key appears once.
   */
  fun next(shown: List<Shown>, current: List<Int>, xed: Set<Int>): List<Shown> {
    /**
     * Keys of current; a shown chip found here is kept and placed in composer order, never marked
     * leaving.
     */
    val live = current.toHashSet()
    val out = ArrayList<Shown>(current.size + 1)
    var next = 0
    /**
     * Example: shown [1, 2, 3], current [1, 3, 4], xed {2} gives [1, 2 leaving, 3, 4]; a shown
     * chip absent from both current and xed is dropped.
     */
    for (x in shown) {
      if (x.key in live) {
        // Emit the current chips up to and including this one, in composer order.
        val to = current.indexOf(x.key)
        // When this chip's index is below next, it was already emitted, so shown order never
        // reorders current.
        while (next <= to) out += Shown(current[next++], leaving = false)
      } else if (x.key in xed) {
        out += Shown(x.key, leaving = true)
      }
    }
    /**
     * Chips not yet in shown go at the end.
     */
    while (next < current.size) out += Shown(current[next++], leaving = false)
    /**
     * Keeps the first of any repeated key, from shown or current.
     */
    return out.distinctBy { it.key }
  }

  /** The row to draw: [lastRow] while [sent] holds, otherwise [shown]. */
  fun drawn(shown: List<Shown>, lastRow: List<Shown>): List<Shown> =
    if (sent(shown, lastRow)) lastRow else shown

  /** Nothing is shown any more and every chip of the non-empty [lastRow] is leaving. */
  fun sent(shown: List<Shown>, lastRow: List<Shown>): Boolean =
    shown.isEmpty() && lastRow.isNotEmpty() && lastRow.all { it.leaving }

  /** Position of [key] in [current], or null when it is not there. */
  fun indexOf(current: List<Int>, key: Int): Int? = current.indexOf(key).takeIf { it >= 0 }
}
