package ai.galdator.app

/**
 * Refusal raised for a tool call declined before anything would be transmitted.
 */
class DeclinedBeforeTheWire(refusal: String) : RefusedBeforeTheWire(refusal)
