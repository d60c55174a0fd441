package ai.galdator.app

/**
 * How user-facing copy names the device. [SUBJECT] starts a sentence;
 * [BOUNDARY] is used inside one.
 */
object DeviceNoun {
    /**
     * Both roles hold the same text; callers still choose by role.
     */
    const val SUBJECT = "your phone"
    const val BOUNDARY = "your phone"
}
