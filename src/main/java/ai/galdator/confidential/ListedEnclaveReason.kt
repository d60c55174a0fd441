package ai.galdator.confidential

/**
 * Reasons shown when the enclaves near.ai lists for a model don't hold up.
 */
object ListedEnclaveReason {
    // Another listed enclave failed verification.
    const val ENCLAVE_FAILED =
        "another enclave near.ai lists for this model failed verification."

    // Another listed enclave runs code its boot log doesn't match.
    const val BOOT_LOG =
        "another enclave near.ai lists for this model runs code its boot log doesn't match."

    // A listed enclave holds a different key.
    const val OTHER_KEY =
        "near.ai lists an enclave for this model that holds a different key."

    // Listed enclaves name different key services for the same key.
    const val OTHER_KEY_SERVICE =
        "near.ai's enclaves for this model name different key services for the same key."

    // The list of enclaves couldn't be loaded.
    const val LIST_FAILED =
        "galdator couldn't load near.ai's list of enclaves for this model."
}
