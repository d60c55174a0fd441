/*
 * Wraps the view model's offer dismissal as a plain no-argument callback.
 */
package ai.galdator.app

private class DismissOfferCallback(private val viewModel: ChatViewModel) : () -> Unit {
    override fun invoke() {
        viewModel.dismissOffer()
    }
}
