/*
 * A no-argument callback that calls confirm on the wrapped import runner.
 */
package ai.galdator.app

internal class ConfirmImportAction(
    private val runner: ChatImportRunner,
) : () -> Unit {

    override fun invoke() {
        runner.confirm()
    }
}
