package ai.galdator.chat.imports

/**
 * The document is not a recognized conversations export.
 */
class NotAnExportException(message: String) : Exception(message)
