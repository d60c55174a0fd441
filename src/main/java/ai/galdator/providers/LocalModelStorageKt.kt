/*
 * Formats a byte count as whole megabytes, or one-decimal gigabytes from 1024 MB up.
 */
@file:JvmName("LocalModelStorageKt")

package ai.galdator.providers

import java.util.Locale

fun byteSizeLabel(bytes: Long): String {
    val mb = (bytes / 1_048_576.0).toInt()
    // For example, 1,610,612,736 bytes is 1536 MB, shown as "1.5 GB".
    return if (mb >= 1024) "%.1f GB".format(Locale.US, mb / 1024.0) else "$mb MB"
}
