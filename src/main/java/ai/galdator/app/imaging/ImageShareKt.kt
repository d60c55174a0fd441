@file:JvmName("ImageShareKt")

package ai.galdator.app.imaging

import android.content.ClipData
import android.content.ClipDescription
import android.content.Intent
import android.net.Uri

/**
 * An [ImageShare] as the chooser Intent it means.
 */
fun ImageShare.chooser(): Intent {
    val uri = Uri.parse(stream)
    val send =
        Intent(action)
            .setType(type)
            .putExtra(Intent.EXTRA_STREAM, uri)
    // FLAG_GRANT_READ_URI_PERMISSION covers URIs in the intent's data and ClipData. Placing the
    // stream URI in ClipData brings it within that grant.
    clip?.let { clipUri ->
        send.clipData = ClipData(ClipDescription(null, clipMimeTypes.toTypedArray()), ClipData.Item(Uri.parse(clipUri)))
    }
    // Without the grant, the receiving app cannot open the content URI.
    if (grantRead) send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return Intent.createChooser(send, null)
}

/** One clip out to another app, with its label and MIME types. */
fun ImageClip.clipData(): ClipData = ClipData(ClipDescription(label, mimeTypes.toTypedArray()), ClipData.Item(Uri.parse(uri)))
