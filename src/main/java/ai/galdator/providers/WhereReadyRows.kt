package ai.galdator.providers

/**
 * The Where panel's READY-rows pipeline, pure: flatten each provider's
 * equipped models into rows, and order them by locality rank, then
 * recommended over not, then warm over cold, then list order.
 */
object WhereReadyRows {
    /**
     * One [Equipped] per (provider, model). A provider with no equipped
     * model shows no rows.
     */
    fun rows(providers: List<Provider>): List<Equipped>
        = providers.flatMap { p -> p.equipped.map { Equipped(p, it) } }

    /**
     * Lowest locality rank first; within a place the recommended model
     * ranks over an equipped one, then warm over cold; ties keep list order.
     */
    fun ordered(rows: List<Equipped>, isWarm: (Equipped) -> Boolean?): List<Equipped> {
        // Pairing each row with its input index lets the final tie-break restore list order.
        return rows.withIndex().sortedWith(Comparator<IndexedValue<Equipped>> { a, b ->
            val localityA = WhereLocality.of(a.value.provider).rank
            val localityB = WhereLocality.of(b.value.provider).rank
            if (localityA != localityB) return@Comparator localityA.compareTo(localityB)
            // one bucket per place: recommendation first, then warm.
            if (placeKey(a.value) == placeKey(b.value)) {
                val rankA = recommendationRank(a.value)
                val rankB = recommendationRank(b.value)
                if (rankA != rankB) return@Comparator rankA.compareTo(rankB)
                val warmA = isWarm(a.value) == true
                val warmB = isWarm(b.value) == true
                // Unknown warmth (null) counts as not warm, so only a known-warm row moves ahead;
                // otherwise the pair falls back to list order.
                if (warmA != warmB) {
                    return@Comparator if (warmA) -1 else 1
                }
            }
            // determinism: equal rows keep list order
            a.index.compareTo(b.index)
        }).map { it.value }
    }

    /** All phone rows share one place key; other rows key by provider. */
    fun placeKey(row: Equipped): String {
        // With one shared key, the recommended model outranks models from any phone provider.
        return if (WhereLocality.of(row.provider) == WhereLocality.PHONE) {
            "phone"
        } else {
            row.provider.id
        }
    }

    /**
     * On the phone, the catalog's first entry ranks 0 and any other model 1.
     * Rows off the phone always rank 1.
     */
    fun recommendationRank(row: Equipped, catalog: List<LocalModel> = LocalModelCatalog.all): Int {
        if (WhereLocality.of(row.provider) != WhereLocality.PHONE) return 1
        // An empty catalog recommends nothing, so every phone row ranks 1.
        val recommended = catalog.firstOrNull()?.id ?: return 1
        return if (row.provider.localModelID == recommended) 0 else 1
    }
}
