package ai.galdator.app

/** The in-app viewer's bar items: always "done", plus "share" when sharing
 * is possible. */
object ViewerBar {
    /**
     * canCopy and canSave do not affect the result: (false, true, true) gives only "done".
     */
    fun items(canShare: Boolean, canCopy: Boolean, canSave: Boolean): List<String> =
        listOfNotNull("done", if (canShare) "share" else null)
}
