package ai.galdator.inference

/**
 * A host tool offered to the model. The [name] / [descriptionJson] advertise it; it is invoked by
 * [name] with a JSON-args string, which is handed to [execute].
 */
class BridgedTool(
    val name: String,
    /** JSON description of the tool that the model sees. */
    val descriptionJson: String,
    /** Run the tool: JSON-args in, text result out. */
    val execute: suspend (argsJson: String) -> String,
)
