/*
 * Records a stream.shown trace count whose value is the captured message's text length.
 */
package ai.galdator.app

internal class StreamShownTrace(private val m: ChatMessage) : () -> Unit {
    override fun invoke() = NavTrace.count(
        "stream.shown",
        m.text.length.toLong(),
    )
}
