/*
 * A callback that passes a boolean to the app state's grounding-enabled setting.
 */
package ai.galdator.app

internal class GroundingToggle(
    private val app: AppState,
) : (Boolean) -> Unit {

    override fun invoke(enabled: Boolean) {
        app.setGroundingEnabled(enabled)
    }
}
