package com.daldevel.dcapqvl

/**
 * Quote kind: SGX or TDX
 */
enum class QuoteKind {
    SGX,
    TDX
    /**
     * Kotlin requires this semicolon between the entry list and the companion object.
     */
    ;
    companion object
}
