// STAND-IN for LiteRT-LM's message types (see Engine.kt): only the members Galdator calls.
package com.google.ai.edge.litertlm

sealed class Content {
    data class Text(val text: String) : Content()
    class ImageBytes(val bytes: ByteArray) : Content()
}

class Contents private constructor(val contents: List<Content>) {
    companion object {
        fun of(text: String): Contents = Contents(listOf(Content.Text(text)))
        fun of(contents: List<Content>): Contents = Contents(contents)
    }
}

/** One turn of a conversation, made through the factory for its role. */
class Message private constructor(val role: Role, val contents: Contents) {
    enum class Role { SYSTEM, USER, MODEL, TOOL }

    companion object {
        fun system(text: String): Message = Message(Role.SYSTEM, Contents.of(text))
        fun user(text: String): Message = Message(Role.USER, Contents.of(text))
        fun user(contents: Contents): Message = Message(Role.USER, contents)
        fun model(text: String): Message = Message(Role.MODEL, Contents.of(text))
        fun tool(contents: Contents): Message = Message(Role.TOOL, contents)
    }
}

/** A host tool described as an OpenAPI function; the engine calls [execute] with JSON arguments. */
interface OpenApiTool {
    fun getToolDescriptionJsonString(): String
    fun execute(paramsJsonString: String): String
}

/** A tool as a conversation is configured with it. */
class ToolProvider internal constructor(val tool: OpenApiTool)

fun tool(openApiTool: OpenApiTool): ToolProvider = ToolProvider(openApiTool)
