/*
 * Callback invoked through JNA with callbackData and a by-value F64 result struct.
 */
package com.daldevel.dcapqvl

internal interface UniffiForeignFutureCompleteF64 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF64.UniffiByValue)
}
