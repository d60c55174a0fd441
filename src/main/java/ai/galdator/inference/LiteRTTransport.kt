package ai.galdator.inference

/**
 * Whether the resident model can serve a turn: always when it has vision, otherwise only when
 * the turn does not want vision.
 */
fun residentServes(residentVision: Boolean, wantsVision: Boolean): Boolean =
    residentVision || !wantsVision
