package ai.galdator.chat

/**
 * Store maintenance run after a delete.
 */
interface StoreMaintenance {
    /** `all` = the whole store went away (deleteAll) vs a single thread (delete). */
    suspend fun afterDelete(all: Boolean)
}
