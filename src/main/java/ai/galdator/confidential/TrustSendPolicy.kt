/*
 * Whether a send goes ahead, needs the user's confirmation, or is blocked.
 */
package ai.galdator.confidential

enum class TrustSendPolicy { ALLOW, CONFIRM, BLOCK }
