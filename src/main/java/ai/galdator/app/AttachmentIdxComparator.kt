package ai.galdator.app

import ai.galdator.chat.AttachmentEntity

// Orders attachments by their position index.
internal val attachmentIdxComparator: Comparator<AttachmentEntity> = compareBy { it.idx }
