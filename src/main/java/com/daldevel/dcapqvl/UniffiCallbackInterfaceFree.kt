package com.daldevel.dcapqvl

// Native callback that releases the object behind a handle.
internal interface UniffiCallbackInterfaceFree : com.sun.jna.Callback {
    /**
     * Called from native code through JNA with the handle to release.
     */
    public fun callback(handle: Long)
}
