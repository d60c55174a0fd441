/*
 * Asks the view model, on each call, whether the captured message's id may think harder.
 */
package ai.galdator.app

internal class CanThinkHarderCheck(
    private val vm: ChatViewModel,
    private val m: ChatMessage,
) : () -> Boolean {
    override fun invoke(): Boolean = vm.canThinkHarder(m.id)
}
