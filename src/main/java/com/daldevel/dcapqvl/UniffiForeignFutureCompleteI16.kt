/*
 * Callback invoked through JNA with callbackData and a by-value I16 result struct.
 */
package com.daldevel.dcapqvl

internal interface UniffiForeignFutureCompleteI16 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructI16.UniffiByValue)
}
