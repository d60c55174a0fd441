package com.daldevel.dcapqvl

// Native callback that frees a foreign future by its handle.
internal interface UniffiForeignFutureFree : com.sun.jna.Callback {
    public fun callback(handle: Long)
}
