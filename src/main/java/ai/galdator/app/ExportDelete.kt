/*
 * Models the export/delete flow as three sealed phases: Offer, Deleting, Failed.
 */
package ai.galdator.app

/**
 * Export/delete flow phase.
 */
sealed interface ExportDelete {
  data class Offer(val name: String?) : ExportDelete

  data object Deleting : ExportDelete

  data object Failed : ExportDelete
}
