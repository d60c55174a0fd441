/*
 * Orders attachments ascending by their idx field, lowest first.
 */
package ai.galdator.app

import ai.galdator.chat.AttachmentEntity

internal val restoreAttachmentComparator: Comparator<AttachmentEntity> = compareBy { it.idx }
