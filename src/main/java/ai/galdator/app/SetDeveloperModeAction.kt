/*
 * Wraps AppState.setDeveloperMode as a function taking the enabled flag.
 */
package ai.galdator.app

internal class SetDeveloperModeAction(
    private val state: AppState,
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) = state.setDeveloperMode(enabled)
}
