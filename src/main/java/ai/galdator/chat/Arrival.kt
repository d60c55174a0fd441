package ai.galdator.chat

/** what greets the user where the blank window used to be: the timeline is never empty,
 *  and while bytes are in flight the progress shows. pure, so every branch is testable. */
data class Arrival(
    val name: String,
    /** 0..1 of the download, or null when no progress is known. */
    val fraction: Double?,
    val kind: Kind,
) {
    enum class Kind { PHONE, HOME, HOME_MANIFEST }

    val alertMessage: String
        get() {
            // known progress wins over kind, so a manifest download with a fraction still reports
            // its percentage.
            if (fraction != null) {
                // toInt truncates, so 0.999 shows as 99% and never rounds up to 100% early.
                return "$name is ${(fraction * 100.0).toInt()}% downloaded. it'll answer as soon as the rest lands \u2014 you can leave this message here and send it then."
            }
            if (kind == Kind.HOME_MANIFEST) {
                return "$name is still downloading onto that machine. it'll answer as soon as it lands \u2014 you can leave this message here and send it then."
            }
            // reached for PHONE and HOME with no fraction.
            return "$name isn't downloaded. pick it again in where to restart the download, or choose something else to send now."
        }
}
