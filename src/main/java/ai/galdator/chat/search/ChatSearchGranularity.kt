package ai.galdator.chat.search

/** Result granularity. */
enum class ChatSearchGranularity { THREADS, MESSAGES }
