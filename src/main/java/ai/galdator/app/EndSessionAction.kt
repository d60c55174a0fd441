package ai.galdator.app

import android.content.Context

/**
 * Binds app and context once, so callers invoke end without them.
 */
internal class EndSessionAction(
    private val app: AppState,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        Root_lambda_110_0_end(app, context)
    }
}
