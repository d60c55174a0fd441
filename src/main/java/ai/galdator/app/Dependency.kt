/*
 * Plain data record of four strings; as a data class, equality and copies compare every field.
 */
package ai.galdator.app

data class Dependency(
    val name: String,
    val license: String,
    val role: String,
    val url: String,
)
