/*
 * Wraps a Td10Report and adds two further byte-array fields.
 */
package com.daldevel.dcapqvl

data class Td15Report (
    var `base`: Td10Report, 
    var `teeTcbSvn2`: kotlin.ByteArray, 
    var `mrServiceTd`: kotlin.ByteArray
) {
    companion object
}
