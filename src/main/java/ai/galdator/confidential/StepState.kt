/*
 * Declares five plain enum constants, with no fields or behavior.
 */
package ai.galdator.confidential

enum class StepState { DONE, LIVE, PENDING, STUCK, UNCHECKED }
