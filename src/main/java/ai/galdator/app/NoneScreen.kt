package ai.galdator.app

/**
 * Pure content for the UNENCRYPTED screen body: hero title and lead, a list of rows, and an optional [footnote].
 */
data class NoneScreen(
  val heroTitle: String,
  val heroLead: String,
  val rows: List<NoneRow>,
  val footnote: String? = null,
  val offersEncryptedModels: Boolean = false,
  /** UNENCRYPTED hero glyph name. */
  val heroSymbol: String = "lock.open",
)
