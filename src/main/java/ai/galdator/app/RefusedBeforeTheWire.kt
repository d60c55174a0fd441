package ai.galdator.app

/**
 * A client-side refusal: the send never reached the wire. [refusal] is what the thread admits.
 */
open class RefusedBeforeTheWire(val refusal: String) : Exception(refusal)
