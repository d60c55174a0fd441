/*
 * Callback invoked through JNA with callbackData and a by-value F32 result struct.
 */
package com.daldevel.dcapqvl

internal interface UniffiForeignFutureCompleteF32 : com.sun.jna.Callback {
    public fun callback(`callbackData`: Long, `result`: UniffiForeignFutureStructF32.UniffiByValue)
}
