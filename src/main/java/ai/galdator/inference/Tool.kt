/*
 * Contract for a named callable tool that maps JSON arguments to a string result.
 */
package ai.galdator.inference

interface Tool {

    val name: String

    val description: String

    val parametersSchema: String

    suspend fun execute(argumentsJson: String): String
}
