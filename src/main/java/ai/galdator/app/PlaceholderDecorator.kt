/*
 * Draws the placeholder in the tertiary label color behind the field's own content while the
 * field's text is empty.
 */
package ai.galdator.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.text.input.TextFieldDecorator
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle

internal class PlaceholderDecorator(
  private val field: TextFieldState,
  private val placeholder: String,
  private val style: TextStyle,
) : TextFieldDecorator {
  @Composable
  override fun Decoration(inner: @Composable () -> Unit) {
    Box(Modifier, contentAlignment = Alignment.TopStart) {
      // Reading field.text during composition makes the placeholder appear or vanish as the text
      // changes.
      if (field.text.isEmpty()) {
        Text(placeholder, color = GaldatorColors.tertiaryLabel, style = style)
      }
      // Drawn after the placeholder inside the same top-start box, so typed text overlays it.
      inner()
    }
  }
}
