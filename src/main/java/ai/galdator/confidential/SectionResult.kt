package ai.galdator.confidential

/** Result of a single verification section, with the label and icon shown on its chip. */
enum class SectionResult(val chipLabel: String, val chipIcon: String) {
    PASSED("passed", "checkmark.circle.fill"),
    /**
     * Labels differ from constant names: FLAGGED shows as advisory, NOT_RUN as pending.
     */
    FLAGGED("advisory", "exclamationmark.triangle.fill"),
    FAILED("failed", "xmark.octagon.fill"),
    RUNNING("checking", "arrow.triangle.2.circlepath"),
    NOT_RUN("pending", "circle.dotted"),
}
