package ai.galdator.app

// Bound reference to AppState.availableMB.
internal class AvailableMbRef(private val receiver: AppState) : () -> Int? {
  /**
   * Null passes through unchanged, so callers must handle an unknown amount.
   */
  override fun invoke(): Int? = receiver.availableMB()
}
