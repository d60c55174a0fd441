/*
 * A no-argument callback that closes the chat import using the stored app state and context.
 */
package ai.galdator.app

import android.content.Context

internal class EndSessionAction(
    private val app: AppState,
    private val context: Context,
) : () -> Unit {

    override fun invoke() {
        closeChatImport(app, context)
    }
}
