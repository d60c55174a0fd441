/*
 * Mirrors a native struct whose layout follows the FieldOrder list, so handle comes first and free
 * second.
 */
package com.daldevel.dcapqvl

import com.sun.jna.Structure

// JNA structure holding a foreign future's handle and its free callback.
@Structure.FieldOrder("handle", "free")
internal open class UniffiForeignFuture(
    @JvmField internal var `handle`: Long = 0.toLong(),
    @JvmField internal var `free`: UniffiForeignFutureFree? = null,
) : Structure() {
    /**
     * Structure.ByValue makes JNA pass the struct's contents instead of a pointer.
     */
    internal class UniffiByValue(
        `handle`: Long = 0.toLong(),
        `free`: UniffiForeignFutureFree? = null,
    ): UniffiForeignFuture(`handle`, `free`), Structure.ByValue

    /**
     * Copies both fields from another instance into this one.
     */
    internal fun uniffiSetValue(other: UniffiForeignFuture) {
        `handle` = other.`handle`
        `free` = other.`free`
    }

}
