package ai.galdator.confidential

/**
 * Sealed-card copy for when an audit verdict is in play.
 */
object AuditedSealText {

    // Shown when there is no review for the deployed model.
    const val NOT_REVIEWED: String = "sealed to the model's hardware on the way in. not everything that handles it inside has been reviewed \u2014 see below."

    // Shown when there is a review; itemized findings follow it.
    const val LEAKS_LEAD: String = "sealed to the model's hardware on the way in. a review of this exact build found:"
}
