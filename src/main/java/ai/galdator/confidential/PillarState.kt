package ai.galdator.confidential

/** Three-state model: verified, needs attention, or still checking. */
enum class PillarState { VERIFIED, ATTENTION, CHECKING }
