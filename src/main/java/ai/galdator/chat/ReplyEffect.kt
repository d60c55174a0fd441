/*
 * Defines a closed set of effect values, each a data class or a singleton object. Most cases carry
 * the ReplyGeneration they act on, so a handler can tell which generation an effect targets.
 * Because the interface is sealed, an exhaustive when over it stops compiling until any newly
 * added case is handled.
 */
package ai.galdator.chat

sealed interface ReplyEffect {
    data class PersistQuestion(val generation: ReplyGeneration, val images: Int) : ReplyEffect
    data object ShowLastRequestCard : ReplyEffect
    data class StartGate(val generation: ReplyGeneration) : ReplyEffect
    data class SendRequest(val generation: ReplyGeneration, val images: Int) : ReplyEffect
    data class PersistRow(val generation: ReplyGeneration, val row: ReplyRow) : ReplyEffect
    data class SwapSupersededDisplay(val generation: ReplyGeneration) : ReplyEffect
    data class AskUser(val generation: ReplyGeneration) : ReplyEffect
    data class ReturnQuestionToComposer(val generation: ReplyGeneration) : ReplyEffect
    data class DeleteRows(val generations: List<ReplyGeneration>) : ReplyEffect
    data class ShowMarker(val marker: ReplyMarker) : ReplyEffect
    data class CancelEngine(val generation: ReplyGeneration) : ReplyEffect
    /**
     * The generation is nullable, so this effect can be built when no generation is known.
     */
    data class IgnoreStale(val generation: ReplyGeneration?) : ReplyEffect
    data class PersistSentBeforeConfirmed(val generation: ReplyGeneration, val value: String?) : ReplyEffect
    data object RefuseSendKeepDraft : ReplyEffect
    data object ArmResume : ReplyEffect
    data object DisarmResume : ReplyEffect
}
