package ai.galdator.app

import ai.galdator.chat.ThreadEntity

/** A titled group of threads. */
data class BucketedSection(val title: String, val threads: List<ThreadEntity>)
