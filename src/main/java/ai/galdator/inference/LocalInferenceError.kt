/*
 * Lists the failures local inference can raise, each an Exception whose message is user-facing
 * text built from the case's fields; being sealed, callers can match every case exhaustively.
 */
package ai.galdator.inference

sealed class LocalInferenceError(
    message: String,
) : Exception(message) {
    class ModelNotDownloaded(
        val id: String,
    ) : LocalInferenceError("$id isn't downloaded yet. download it before starting a chat.")

    class LoadFailed(
        val detail: String,
    ) : LocalInferenceError("the model couldn't be loaded: $detail")

    /**
     * Both sizes are in megabytes and appear in the message as given.
     */
    class InsufficientMemory(
        val needMB: Int,
        val availableMB: Int,
    ) : LocalInferenceError(
            "not enough free memory to load this model " +
                "(needs about $needMB mb, $availableMB mb free). " +
                "close some apps, or pick a smaller model.",
        )

    /**
     * The message blames web search only when the tool tokens exceed a quarter of the window,
     * using integer division: with a 4096 window the cut is 1024, so 1500 tool tokens name web
     * search and 800 suggest a shorter message.
     */
    class PromptTooLarge(
        val promptTokens: Int,
        val windowTokens: Int,
        val toolTokens: Int,
    ) : LocalInferenceError(
            "this message needs about $promptTokens tokens " +
                "and this model's window is $windowTokens." +
                if (toolTokens > windowTokens / 4) {
                    " web search adds about $toolTokens of those — turn it off for this model, or pick a place with a larger window."
                } else {
                    " try a shorter message."
                },
        )

    /** Image turn that needs more free memory than the device has right now. */
    class ImagesShortOfMemoryNow(
        val modelName: String,
        val needMB: Int,
        val availableMB: Int,
    ) : LocalInferenceError(
            "$modelName needs about ${gb(needMB)} GB free for images; this phone has " +
                "${gb(availableMB)} GB free right now. close some apps and try again.",
        )
}
