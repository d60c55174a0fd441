package ai.galdator.confidential

/** Lowercase hex of the bytes, two digits each. */
fun ByteArray.toHex(): String = toHexString()

@JvmName("hexOf")
fun toHex(bytes: ByteArray): String = bytes.toHex()

/** The bytes of a hex string (either case), or null when it has an odd length or a non-hex digit. */
fun String.hexToBytesOrNull(): ByteArray? = runCatching { hexToByteArray() }.getOrNull()

@JvmName("bytesOfHexOrNull")
fun hexToBytesOrNull(hex: String): ByteArray? = hex.hexToBytesOrNull()

/** The bytes of a hex string; throws [IllegalArgumentException] when it isn't hex. */
fun String.hexToBytes(): ByteArray = hexToByteArray()

@JvmName("bytesOfHex")
fun hexToBytes(hex: String): ByteArray = hex.hexToBytes()
