package ai.galdator.chat.imports

/**
 * An image carried by an imported message part. [payload] produces its data URL on demand (from
 * the element itself or from a spill file), or null when it can no longer be read.
 */
class ImportedImage(val payload: () -> String?)
