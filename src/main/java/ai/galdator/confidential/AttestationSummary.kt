package ai.galdator.confidential

const val PROVENANCE_UNCHECKED_HEADER =
    "sealed to the model's hardware on the way in. quillora couldn't check the running code against public source just now."

const val PROVENANCE_UNCHECKED_STEP =
    "couldn't check the running code right now — github didn't answer. quillora will try again."

/**
 * Appends "s" unless n is 1: counted(1, "step") is "1 step", counted(0, "step") is "0 steps".
 */
fun counted(n: Int, noun: String): String = "$n $noun${if (n == 1) "" else "s"}"
