package ai.galdator.app

/** Orders [AppFontWidth] values by their name. */
class FontWidthNameComparator<T> : Comparator<T> {
  /**
   * A non-AppFontWidth argument throws ClassCastException; names compare case-sensitively, not in
   * declaration order.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as AppFontWidth).name, (b as AppFontWidth).name)
}
