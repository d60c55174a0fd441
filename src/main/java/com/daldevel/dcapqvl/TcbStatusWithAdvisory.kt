/*
 * Holds a TcbStatus value together with a list of advisory ID strings.
 */
package com.daldevel.dcapqvl

data class TcbStatusWithAdvisory (
    var `status`: TcbStatus, 
    var `advisoryIds`: List<kotlin.String>
) {
    companion object
}
