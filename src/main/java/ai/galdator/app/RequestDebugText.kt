/*
 * Builds the request log as labelled sections from one LastRequestDebugInfo: a title, optional
 * status lines, redacted URL and headers, the request body, two sections per tool call and the
 * response. The sections are joined with newlines, and stored secrets are scrubbed from the joined
 * text.
 */
package ai.galdator.app

import ai.galdator.app.imaging.ImageBodyText
import ai.galdator.inference.ToolCallDebugFormat

/**
 * The plain-text form of a turn's request log.
 */
object RequestDebugText {

 /**
  * The request log as plain text. Stored secrets are scrubbed from the result.
  */
 fun debugText(info: LastRequestDebugInfo): String = buildList {
  // An empty modelID adds nothing, not even the separating space.
  add(
   "=== ${info.providerName}${
    if (info.modelID.isEmpty()) "" else " ${info.modelID}"
   } Debug ==="
  )
  info.localStatsLine?.let(::add)
  info.timingLine?.let(::add)
  info.phasesLine?.let { add("phases $it") }
  info.effortLevel?.let(::add)
  info.url?.let { add("\n--- URL ---\n${DebugHeaderRedaction.copyURLString(it)}") }
  info.requestHeaders?.takeIf { it.isNotEmpty() }?.let {
   add("\n--- Headers ---\n${DebugHeaderRedaction.copyHeaderBlock(it)}")
  }
  // While E2EE is active the body is compacted before its images are summarized.
  info.requestBodyJson?.let { body ->
   val shown = if (info.isE2EEActive) ToolCallDebugFormat.compactRequestBody(body) else body
   add("\n--- Request Body ---\n${ImageBodyText.summarize(shown)}")
  }
  info.toolCalls.forEachIndexed { index, call ->
   var signature = ToolCallDebugFormat.toolCallSignature(call.name, call.arguments, call.result)
   ToolCallDebugFormat.toolCallSubtitle(call.name, call.arguments)
    ?.let { signature = "$signature $it" }
   // The 1-based index is appended only when there are several calls, so each call's labels
   // differ.
   if (info.toolCalls.size > 1) signature = "$signature ${index + 1}"
    // The JSON section appears only when sourcesJSONString returns non-null, but the LLM-facing
    // response is always added.
    ToolCallDebugFormat.sourcesJSONString(call.result)
     ?.let { add("\n--- Tool: $signature · Response JSON ---\n$it") }
    add("\n--- Tool: $signature · Response for LLM ---\n${call.result}")
  }
  info.responseBody?.takeIf { it.isNotEmpty() }
   ?.let { add("\n--- Response ---\n$it") }
 }.joinToString("\n").let(DebugHeaderRedaction::scrubStoredSecrets)
}
