package ai.galdator.chat.search

/**
 * How terms combine: ALL_TERMS = every term must match (AND, default);
 * ANY_TERM = one must (OR).
 */
enum class ChatSearchMatchMode { ALL_TERMS, ANY_TERM }
