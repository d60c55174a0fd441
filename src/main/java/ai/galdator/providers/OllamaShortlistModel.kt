package ai.galdator.providers

import java.util.Locale

// A model we can suggest pulling. The size and vram figures are planning
// numbers, meant to answer "can this machine load it at all", not a precise
// budget.
data class OllamaShortlistModel(
    val tag: String,
    val downloadGB: Double,
    // planning range of memory needed, low to high
    val vramLowGB: Int,
    val vramHighGB: Int,
    // true for mixture-of-experts models
    val isMixtureOfExperts: Boolean,
) {
    /**
     * Alias of tag, so id and tag never differ.
     */
    val id: String get() = tag

    // whole-number sizes render bare ("2 gb"), fractional ones keep one
    // decimal ("1.6 gb"). locale-pinned so a non-US default locale doesn't
    // swap the decimal comma in.
    val downloadLabel: String
        get() = if (downloadGB == kotlin.math.round(downloadGB)) {
            "${downloadGB.toInt()} gb"
        } else {
            "${"%.1f".format(Locale.US, downloadGB)} gb"
        }

    /**
     * Equal low and high print one figure: 8 and 8 give "8 gb vram", 6 and 8 give "6–8 gb vram".
     */
    val vramLabel: String
        get() = "${if (vramLowGB == vramHighGB) "" else "$vramLowGB–"}$vramHighGB gb vram"
}
