package ai.galdator.app

import ai.galdator.app.imaging.CantSeeRoute
import ai.galdator.app.imaging.ComposerImages
import ai.galdator.app.imaging.ComposerImagesMachine
import ai.galdator.app.imaging.ImageCopy
import ai.galdator.app.imaging.ImageDecodeFrame
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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

/**
 * Opens the composer's attach sheet for a tap on "+": the camera row when there is a [camera],
 * the photo row, the cap's note once the tray is full, and for a model that can't see images
 * ([cantSee]) the line that leads to another model. A tapped row runs the camera or the picker for
 * the room left in the tray; what comes back lands through the composer's PICKED event.
 */
internal fun presentAttachSheet(
    pickImages: (suspend (Int, (Int) -> Unit) -> List<ImageDecodeFrame>)?,
    presentSheet: (AttachSheetRequest) -> Unit,
    manager: FocusManager,
    camera: (suspend (() -> Unit) -> ImageDecodeFrame?)?,
    phoneImagesNever: Boolean,
    whereModel: String?,
    imageLimit: Int,
    images: MutableState<List<ImageDecodeFrame.Decoded>>,
    pending: MutableState<Int>,
    scope: CoroutineScope,
    alert: MutableState<String?>,
    vm: ChatViewModel,
    fireHolder: Array<out (ComposerImagesMachine.Event, suspend () -> List<ImageDecodeFrame>, Int) -> Unit>,
    cantSee: Boolean,
) {
    val room = ComposerImages.room(imageLimit, images.value.size, pending.value)
    val fullNote = if (room == 0) ImageCopy.upTo(imageLimit) else null
    // Reads what a row brings back; the slots a read holds are released when it fails.
    fun read(take: suspend ((Int) -> Unit) -> List<ImageDecodeFrame>) {
        manager.clearFocus()
        scope.launch {
            var held = 0
            try {
                val frames = take { n -> held = n; vm.pendingStarted(n) }
                if (frames.isEmpty()) vm.pendingDropped(held)
                else fireHolder[0](ComposerImagesMachine.Event.PICKED, { frames }, held)
            } catch (e: CancellationException) {
                vm.pendingDropped(held)
                throw e
            } catch (e: Exception) {
                vm.pendingDropped(held)
                alert.value = ImageCopy.UNREADABLE
            }
        }
    }
    presentSheet(
        AttachSheetRequest(
            buttons = ImageCopy.attachSheet(camera != null),
            fullNote = fullNote,
            act = { label ->
                when {
                    fullNote != null -> alert.value = fullNote
                    label == ImageCopy.TAKE_PHOTO && camera != null ->
                        read { started -> listOfNotNull(camera { started(1) }) }
                    label == ImageCopy.CHOOSE_PHOTOS && pickImages != null ->
                        read { started -> pickImages(room, started) }
                }
            },
            cantSee = whereModel?.takeIf { cantSee }?.let {
                if (phoneImagesNever) CantSeeRoute.permanent(it) else CantSeeRoute.sheetLine(it)
            },
            chooseModel = {
                fireHolder[0](ComposerImagesMachine.Event.ATTACH_SHEET_CHOOSE_MODEL, { emptyList() }, 0)
            },
        ),
    )
}
