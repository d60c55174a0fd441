package ai.galdator.app

import ai.galdator.app.imaging.ImageCopy
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * The composer's attach sheet: the rows its [request] offers (take photo, choose photos), the
 * note when the tray is already full, the can't-see line with its way to another model, and cancel.
 * A tap closes the sheet first, then hands the row's label to the request.
 */
@Composable
fun AttachSheet(request: AttachSheetRequest, onClose: () -> Unit) {
    GroupedPage(
        titleBar = { NavBar(title = ImageCopy.ATTACH) },
        topInset = LABEL_FIRST_INSET,
    ) {
        request.cantSee?.let { line ->
            InsetGroup(modifier = Modifier.padding(bottom = 8.dp)) {
                InsetRow(
                    title = line,
                    titleMaxLines = 3,
                    titleColor = GaldatorColors.orange,
                    showDivider = false,
                    trailingLabel = "choose a model",
                    onClick = {
                        onClose()
                        request.chooseModel()
                    },
                    modifier = Modifier.testTag("attach.chooseModel"),
                )
            }
        }
        InsetGroup(inset = 52.dp) {
            request.buttons.forEach { label ->
                InsetRow(
                    title = label,
                    titleColor = if (request.fullNote == null) GaldatorColors.tint else GaldatorColors.secondaryLabel,
                    leading = {
                        Icon(
                            if (label == ImageCopy.TAKE_PHOTO) Icons.Filled.PhotoCamera else Icons.Filled.PhotoLibrary,
                            contentDescription = null, tint = GaldatorColors.tint, modifier = Modifier.size(20.dp),
                        )
                    },
                    modifier = Modifier.testTag("attach.$label"),
                    onClick = {
                        onClose()
                        request.act(label)
                    },
                )
            }
            InsetRow(title = "cancel", onClick = onClose, showDivider = false, modifier = Modifier.testTag("attach.cancel"))
        }
        GroupFooter(request.fullNote ?: ImageCopy.ATTACH_FOOTNOTE)
    }
}
