/*
 * Pairs a content URI with a single MIME type under the fixed label "image".
 */
package ai.galdator.app.imaging

data class ImageClip(val label: String, val mimeTypes: List<String>, val uri: String) {
  companion object {
    fun of(contentUri: String, mime: String) = ImageClip("image", listOf(mime), contentUri)
  }
}
