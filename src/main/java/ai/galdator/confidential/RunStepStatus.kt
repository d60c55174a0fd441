/*
 * Enumerates the five states a RunStep's status field can hold.
 */
package ai.galdator.confidential

enum class RunStepStatus { PASS, FLAG, FAIL, RUNNING, PENDING }
