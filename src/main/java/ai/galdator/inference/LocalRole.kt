/*
 * Names the roles that a conversation turn can carry.
 */
package ai.galdator.inference

enum class LocalRole { SYSTEM, USER, MODEL, TOOL }
