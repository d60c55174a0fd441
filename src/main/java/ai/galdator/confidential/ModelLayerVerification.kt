/*
 * Three verification outcomes without payload, matching the ModelLayerFetch cases by name.
 */
package ai.galdator.confidential

enum class ModelLayerVerification {
    VERIFIED,
    HASH_MISMATCH,
    FETCH_FAILED,
}
