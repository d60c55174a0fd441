/*
 * Three tones with no data attached: GOOD, BAD and NEUTRAL.
 */
package ai.galdator.app

enum class KeyCheckTone { GOOD, BAD, NEUTRAL }
