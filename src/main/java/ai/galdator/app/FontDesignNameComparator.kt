package ai.galdator.app

/** Orders [AppFontDesign] values by their name. */
class FontDesignNameComparator<T> : Comparator<T> {
  /**
   * A non-AppFontDesign argument throws ClassCastException; names compare case-sensitively, not in
   * declaration order.
   */
  override fun compare(a: T, b: T): Int = compareValues((a as AppFontDesign).name, (b as AppFontDesign).name)
}
