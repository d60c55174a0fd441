package ai.galdator.providers

import ai.galdator.providers.ModelBrowserQuery.Filter
import ai.galdator.providers.ModelBrowserQuery.Sort
import ai.galdator.providers.NearAIModelCatalog.Confidentiality

/**
 * The model picker's list, computed end-to-end in pure code: the view renders this
 * top to bottom.
 *
 * Search matches the model id too, so a pasted or opaque id still finds its row even
 * though the display names are friendlier.
 */
data class ModelBrowserListing(
    /** Already grouped and ordered — the view renders this top to bottom. */
    val sections: List<Section>,
    /** Rows matching the query and filters. */
    val shown: Int,
    /** Rows in the catalog before the query and filters were applied. */
    val total: Int,
    /** The sorts this list can actually order by — always contains recommended. */
    val sorts: List<Sort>,
    /** The filters that are worth offering (see [filters]). */
    val filters: List<Filter>,
    /** The sort in force — the requested one if offered, recommended otherwise. */
    val effectiveSort: Sort,
    /** What the filter tab should read: the joined active filters, or null when none are on. */
    val activeSummary: String?,
    /**
     * The trimmed query text to offer as a custom id when custom ids are allowed and
     * nothing in the list matched — or null.
     */
    val customID: String?,
) {
    data class Section(
        val id: String,
        val header: String?,
        val rows: List<Row>,
    )

    data class Row(
        val model: KnownModel,
        /** The model's confidentiality, computed once so the view need not recompute it. */
        val tier: NearAIModelCatalog.Confidentiality?,
        /** Whether this row shows its vendor. True in the flat sorted list. */
        val showsVendor: Boolean,
        /** Whether it shows its confidentiality tier — only in the flat sorted list when tiering is on. */
        val showsTier: Boolean,
        /** Whether this row holds the current selection, so the view can mark it. */
        val isSelected: Boolean,
    ) {
        val id: String get() = model.id
    }

    val isEmpty: Boolean get() = sections.all { it.rows.isEmpty() }

    /** The header count: "12 models", or "12 of 140" while narrowed. */
    val countLabel: String
        get() = when {
            // An empty catalog gets no count label at all.
            total == 0 -> ""
            shown == total -> if (total == 1) "1 model" else "$total models"
            else -> "$shown of $total"
        }

    companion object {
        fun of(
            models: List<KnownModel>,
            query: ModelBrowserQuery,
            tiered: Boolean,
            selectedID: String = "",
            allowsCustomID: Boolean = false,
            // Filters to offer even when the catalog alone would not warrant them.
            carried: Set<Filter> = emptySet(),
            tier: (String) -> NearAIModelCatalog.Confidentiality? =
                { NearAIModelCatalog.confidentiality(it) },
        ): ModelBrowserListing {
            val tierFor: (KnownModel) -> NearAIModelCatalog.Confidentiality? =
                { if (tiered) tier(it.id) else null }
            val sorts = sorts(models)
            // Offer only filters that split the catalog, plus any carried in.
            val filters = Filter.entries.filter {
                // A filter is offered when some but not all models pass it, or when it was carried
                // in even though the catalog alone does not split on it.
                it in filters(models, tiered, tierFor) || it in carried
            }
            // A sort this catalog cannot offer falls back to recommended.
            val effectiveSort = if (query.sort in sorts) query.sort else Sort.RECOMMENDED
            // Active filters that are not on offer are ignored.
            val active = query.filters intersect filters.toSet()
            val matching = models.filter { matches(it, query.text) && satisfies(it, active, tierFor) }
            val ordered = ordered(matching, effectiveSort)
            // Sorted lists are flat; otherwise group by confidentiality tier when tiered,
            // else by vendor.
            val sections = when {
                // The flat list is always one "all" section, even when nothing matched, which is
                // why isEmpty checks rows rather than sections. Its rows show the tier when
                // tiering is on, while grouped rows leave the tier to the section header.
                effectiveSort != Sort.RECOMMENDED ->
                    listOf(Section("all", null, ordered.map { row(tierFor, effectiveSort, selectedID, it, tiered) }))
                // Section order comes from displayOrder, not from the models, and empty tiers get
                // no section.
                tiered -> Confidentiality.displayOrder.mapNotNull { tier ->
                    val inTier = ordered.filter { tierFor(it) == tier }
                    if (inTier.isEmpty()) null
                    else Section(tier.name, tier.label, inTier.map { row(tierFor, effectiveSort, selectedID, it, false) })
                }
                else -> ordered.map { it.vendor }.distinct().map { vendor ->
                    val theirs = ordered.filter { it.vendor == vendor }
                    // The section id keeps the vendor as given. Only the header is lowercased.
                    Section(vendor, vendor.lowercase(), theirs.map { row(tierFor, effectiveSort, selectedID, it, false) })
                }
            }
            val typed = query.text.trim()
            // The summary lists active filters in enum order, not the order they were switched on.
            return ModelBrowserListing(
                sections = sections,
                shown = ordered.size,
                total = models.size,
                sorts = sorts,
                filters = filters,
                effectiveSort = effectiveSort,
                activeSummary = active.takeIf { it.isNotEmpty() }
                    ?.let { Filter.entries.filter(it::contains).joinToString(" · ") { f -> f.summary } },
                customID = typed.takeIf { allowsCustomID && it.isNotEmpty() && ordered.isEmpty() },
            )
        }

        /**
         * An empty selectedID never marks any row as selected.
         */
        private fun row(
            tierFor: (KnownModel) -> NearAIModelCatalog.Confidentiality?,
            effectiveSort: Sort,
            selectedID: String,
            model: KnownModel,
            showsTier: Boolean,
        ) = Row(
            model = model,
            tier = tierFor(model),
            // Only the flat sorted list has no vendor sections, so its rows carry the vendor.
            showsVendor = effectiveSort != Sort.RECOMMENDED,
            showsTier = showsTier,
            isSelected = selectedID.isNotEmpty() && model.id == selectedID,
        )

        /**
         * Multi-word, order-independent: every word must appear in the display name,
         * id or vendor.
         */
        fun matches(model: KnownModel, text: String): Boolean {
            val words = text.lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
            // A blank or whitespace-only query matches every model.
            if (words.isEmpty()) return true
            val haystack = listOf(model.displayName, model.id, model.vendor).joinToString(" ").lowercase()
            // Words hold no whitespace and the fields are joined with spaces, so each word must be
            // a substring of a single field.
            return words.all { it in haystack }
        }

        /**
         * Filters are conjunctive — each survivor passed.
         */
        fun satisfies(
            model: KnownModel,
            filters: Set<Filter>,
            tier: (KnownModel) -> NearAIModelCatalog.Confidentiality?,
        ): Boolean {
            // Null capabilities count as lacking the capability.
            if (Filter.TOOLS in filters && model.capabilities?.contains(ModelCapability.TOOLS) != true) return false
            if (Filter.VISION in filters && model.capabilities?.contains(ModelCapability.VISION) != true) return false
            if (Filter.FREE in filters && !model.isFree) return false
            // An unknown (null) openWeights counts as not open.
            if (Filter.OPEN_WEIGHTS in filters && model.openWeights != true) return false
            // When untiered, tierFor returns null, so a carried ENCRYPTED filter excludes every
            // model.
            if (Filter.ENCRYPTED in filters && tier(model) != Confidentiality.TEE_OWN) return false
            return true
        }

        /**
         * Without a listed price, free models score zero and others have no score.
         */
        fun priceScore(model: KnownModel): Double? = when {
            model.price.isEmpty() -> if (model.isFree) 0.0 else null
            else -> ModelDefaultRule.priceScore(model)
        }

        /** Deterministic at every step: ties fall back to name, then id. */
        fun ordered(models: List<KnownModel>, sort: Sort): List<KnownModel> {
            val byName = Comparator<KnownModel> { a, b ->
                val order = String.CASE_INSENSITIVE_ORDER.compare(a.displayName, b.displayName)
                // The id breaks ties between names that differ only in case, so equal-looking
                // names still get a fixed order.
                if (order != 0) order else a.id.compareTo(b.id)
            }
            return when (sort) {
                // Recommended keeps the input order, and the tier and vendor sections below
                // preserve it within each group.
                Sort.RECOMMENDED -> models
                Sort.PRICE_LOW_TO_HIGH -> models.sortedWith(nullsLast(byName, { priceScore(it) }, reversed = false))
                Sort.PRICE_HIGH_TO_LOW -> models.sortedWith(nullsLast(byName, { priceScore(it) }, reversed = true))
                Sort.NEWEST -> models.sortedWith(nullsLast(byName, { it.created }, reversed = true))
                Sort.LARGEST_CONTEXT -> models.sortedWith(
                    compareByDescending<KnownModel> { ModelDefaultRule.contextValue(it.contextWindow) }.then(byName),
                )
            }
        }

        private fun <T : Comparable<T>> nullsLast(
            byName: Comparator<KnownModel>,
            value: (KnownModel) -> T?,
            reversed: Boolean,
        ) = Comparator<KnownModel> { a, b ->
            val va = value(a)
            val vb = value(b)
            when {
                va != null && vb != null ->
                    (if (reversed) vb.compareTo(va) else va.compareTo(vb)).takeIf { it != 0 } ?: byName.compare(a, b)
                // Non-null values always come before nulls, whichever direction is asked for, so
                // unpriced or undated models stay at the bottom of both price sorts and the newest
                // sort.
                va != null -> -1
                vb != null -> 1
                else -> byName.compare(a, b)
            }
        }

        fun sorts(models: List<KnownModel>): List<Sort> = buildList {
            add(Sort.RECOMMENDED)
            // Offer a sort only when at least two distinct values exist to order by.
            if (models.mapNotNull { priceScore(it) }.toSet().size > 1) {
                add(Sort.PRICE_LOW_TO_HIGH)
                add(Sort.PRICE_HIGH_TO_LOW)
            }
            if (models.mapNotNull { it.created }.toSet().size > 1) add(Sort.NEWEST)
            // Context values of zero or less do not count as distinct values here.
            if (models.map { ModelDefaultRule.contextValue(it.contextWindow) }.filter { it > 0 }.toSet().size > 1) {
                add(Sort.LARGEST_CONTEXT)
            }
        }

        fun filters(
            models: List<KnownModel>,
            tiered: Boolean,
            tier: (KnownModel) -> NearAIModelCatalog.Confidentiality?,
        ): List<Filter> = Filter.entries.filter { filter ->
            if (filter == Filter.ENCRYPTED && !tiered) return@filter false
            val have = models.count { satisfies(it, setOf(filter), tier) }
            // A filter that every model passes, or that none pass, would not change the list. With
            // 10 models and 10 having tools, TOOLS is not offered.
            have > 0 && have < models.size
        }
    }
}
