package ai.galdator.app.imaging

import ai.galdator.app.Prefs

/**
 * Image-turn bookkeeping kept in [Prefs]:
 *  - the highest available memory reading ever seen;
 *  - the model of an image turn currently in flight;
 *  - the models whose image turns were killed for low memory.
 */
class PhoneImageLedger(private val prefs: Prefs) {

    val highestAvailMB: Int
        get() = prefs.getInt(HIGHEST) ?: 0

    /** Record one observed available-memory reading; keeps the running max. */
    fun sawAvailable(mb: Int) {
        if (mb > highestAvailMB) prefs.putInt(HIGHEST, mb)
    }

    /** True if a past image turn on [modelID] was recorded as killed. */
    fun killed(modelID: String): Boolean = modelID in killedModels()

    /** Mark an image turn on [modelID] as in flight until [endImageTurn]. */
    fun beginImageTurn(modelID: String) = prefs.putString(IN_FLIGHT, modelID)

    fun endImageTurn() = prefs.putString(IN_FLIGHT, "")

    /** Consume this launch's breadcrumbs: a dangling IN-FLIGHT flag plus an LMK
     *  verdict means the last image turn died to the killer — remember its model
     *  and clear the flag. A dangling flag WITHOUT an LMK verdict is cleared
     *  without a record. */
    fun onLaunch(lowMemoryKill: Boolean) {
        val inFlight = prefs.getString(IN_FLIGHT)
        if (!inFlight.isNullOrEmpty()) {
            if (lowMemoryKill) {
                prefs.putString(KILLED, (killedModels() + inFlight).joinToString("\n"))
            }
            prefs.putString(IN_FLIGHT, "")
        }
    }

    private fun killedModels(): Set<String> =
        prefs.getString(KILLED)?.split('\n')?.filter { it.isNotEmpty() }?.toSet() ?: emptySet()

    private companion object {
        const val HIGHEST = "phoneImagesHighestAvailMB"
        const val IN_FLIGHT = "phoneImagesTurnInFlight"
        const val KILLED = "phoneImagesKilledModels"
    }
}
