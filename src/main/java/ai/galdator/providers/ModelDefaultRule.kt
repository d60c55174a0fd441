package ai.galdator.providers

/** How a provider picks its default model. `needsCatalogue`:
 *  every rule except `Fixed` reads the live catalogue. */
sealed class ModelDefaultRule {
    data class Fixed(val id: String) : ModelDefaultRule()
    /** Open-weight model ranked by price, parameter count and novelty. */
    data object StrongestOpenWeight : ModelDefaultRule()
    /** First catalogue entry, restricted to in-house TEE models when `e2eeOnly`. */
    data class Newest(val e2eeOnly: Boolean) : ModelDefaultRule()
    /** Highest price score (ties broken by context window), restricted to
     *  in-house TEE models when `e2eeOnly`. */
    data class MostExpensive(val e2eeOnly: Boolean) : ModelDefaultRule()
    /** First of the curated ids present in the catalogue. */
    data class Curated(val ids: List<String>) : ModelDefaultRule()
    data object First : ModelDefaultRule()

    /**
     * Fixed resolves to its id even when the catalogue is empty.
     */
    val needsCatalogue: Boolean get() = this !is Fixed

    /** Pure resolution against a live catalogue. */
    fun resolve(from: List<KnownModel>): String? {
        fun pool(models: List<KnownModel>, e2eeOnly: Boolean): List<KnownModel> {
            if (!e2eeOnly) return models
            return models.filter {
                NearAIModelCatalog.confidentiality(it.id) == NearAIModelCatalog.Confidentiality.TEE_OWN
            }
        }
        return when (this) {
            is Fixed -> id
            First -> from.firstOrNull()?.id
            StrongestOpenWeight -> {
                // A null openWeights counts as closed.
                val open = from.filter { it.openWeights == true }
                (if (open.isEmpty()) from.firstOrNull()
                else open.withIndex().maxWithOrNull(
                    compareBy(
                        { priceScore(it.value) },
                        { parameterCount(it.value.id) ?: 0.0 },
                        { if (it.value.isNew) 1.0 else 0.0 },
                        { -it.index.toDouble() } // ties go to the earlier catalogue entry
                    )
                )?.value)?.id
            }
            is Newest -> (pool(from, e2eeOnly).firstOrNull() ?: from.firstOrNull())?.id
            is Curated -> {
                // Matching ignores case, but the result keeps the curated id's spelling.
                val available = from.map { it.id.lowercase() }.toSet()
                ids.firstOrNull { it.lowercase() in available }
                    ?: from.firstOrNull()?.id
            }
            is MostExpensive -> pool(from, e2eeOnly).reduceOrNull { acc, m ->
                val (mp, ap) = priceScore(m) to priceScore(acc)
                // Strict comparisons keep the earlier entry on a full tie. An empty pool falls
                // back to the first catalogue entry.
                if (mp == ap) {
                    if (contextValue(m.contextWindow) > contextValue(acc.contextWindow)) m else acc
                } else {
                    if (mp > ap) m else acc
                }
            }?.id ?: from.firstOrNull()?.id
        }
    }

    companion object {
        /** Parameter count from the id's size token (`<number>t|b`). */
        fun parameterCount(id: String): Double? {
            val match = sizeInID.find(id.lowercase()) ?: return null
            val value = match.groupValues[1].toDoubleOrNull() ?: return null
            // The result is in billions, so "1.5t" gives 1500.0 and "70b" gives 70.0.
            return if (match.groupValues[2] == "t") value * 1000 else value
        }

        /** Sum of all numeric components of the catalogue price string. */
        fun priceScore(m: KnownModel): Double =
            m.price.split('/').sumOf { part ->
                val number = part.dropWhile { !it.isDigit() && it != '.' }
                    .takeWhile { it.isDigit() || it == '.' }
                // Only the first number in each slash-separated part counts, so "$0.85/$1.20"
                // scores 2.05. A part with no number adds 0.
                number.toDoubleOrNull() ?: 0.0
            }

        /** Context window from strings like `256k`, `1.05m`. */
        fun contextValue(s: String): Double {
            val v = s.lowercase()
            val number = v.takeWhile { it.isDigit() || it == '.' }
            val base = number.toDoubleOrNull() ?: 0.0
            // "1.05m" gives 1_050_000 and "256k" gives 256_000. A string that starts with a
            // non-digit gives 0.
            return when (v.drop(number.length).firstOrNull()) {
                'm' -> base * 1_000_000
                'k' -> base * 1_000
                else -> base
            }
        }

        /**
         * The lookahead rejects a size letter followed by a letter or digit, so "7bit" does not
         * match.
         */
        private val sizeInID = Regex("""(\d+(?:\.\d+)?)([tb])(?![a-z0-9])""")
    }
}
