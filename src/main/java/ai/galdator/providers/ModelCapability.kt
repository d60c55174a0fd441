/*
 * Lists eight model capability kinds, from TOOLS through INSERT.
 */
package ai.galdator.providers

enum class ModelCapability {
    TOOLS, VISION, UPLOADS, AUDIO, THINKING, COMPLETION, EMBEDDING, INSERT
}
