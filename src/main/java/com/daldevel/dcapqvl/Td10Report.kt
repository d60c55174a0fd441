/*
 * Carries fifteen byte-array fields of a TD report as one mutable value, with no length checks on
 * any of them.
 */
package com.daldevel.dcapqvl

/**
 * Because this is a data class over ByteArray fields, its generated equals and hashCode compare
 * the arrays by reference, not by content.
 */
data class Td10Report (
    var `teeTcbSvn`: kotlin.ByteArray, 
    var `mrSeam`: kotlin.ByteArray, 
    var `mrSignerSeam`: kotlin.ByteArray, 
    var `seamAttributes`: kotlin.ByteArray, 
    var `tdAttributes`: kotlin.ByteArray, 
    var `xfam`: kotlin.ByteArray, 
    var `mrTd`: kotlin.ByteArray, 
    var `mrConfigId`: kotlin.ByteArray, 
    var `mrOwner`: kotlin.ByteArray, 
    var `mrOwnerConfig`: kotlin.ByteArray, 
    var `rtMr0`: kotlin.ByteArray, 
    var `rtMr1`: kotlin.ByteArray, 
    var `rtMr2`: kotlin.ByteArray, 
    var `rtMr3`: kotlin.ByteArray, 
    var `reportData`: kotlin.ByteArray
) {
    companion object
}
