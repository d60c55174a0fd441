package ai.galdator.providers

/**
 * What the Where tab filter chips do, and what they're allowed to claim.
 *
 * A chip only ever decides which rows to draw: it reorders nothing, rewrites nothing,
 * and never turns a Connect row into a listing.
 */
object WhereFilter {

    /** Facts about one model, the inputs a chip predicts from. */
    data class Ability(
        val readsImages: Boolean,
        val e2ee: Boolean,
        val imagesRefused: Boolean = false,
    )

    /**
     * An empty filter set passes every model; with both chips on, both facts must hold.
     */
    fun passes(ability: Ability, filters: Set<ModelBrowserQuery.Filter>): Boolean =
        (ModelBrowserQuery.Filter.VISION !in filters || ability.readsImages) &&
            (ModelBrowserQuery.Filter.ENCRYPTED !in filters || ability.e2ee)

    /** The chips offered, in the order [control] names them. */
    val offered = listOf(ModelBrowserQuery.Filter.VISION, ModelBrowserQuery.Filter.ENCRYPTED)

    /** The filter control's label while no chip is on. */
    const val MENU_HEADING = "show only"

    /** The one honest line when no model's claims can say what was asked. */
    const val NOTHING_MATCHES = "nothing here matches."

    /**
     * Said instead of [NOTHING_MATCHES] on the phone tab when only the images chip is on
     * and nothing on the device reads images.
     */
    const val PHONE_CANT_YET = "no model on this phone reads images yet."

    /**
     * Whether the images chip hides a model only because it refused images: the model
     * would pass the chips if it read them.
     */
    fun refused(ability: Ability, filters: Set<ModelBrowserQuery.Filter>): Boolean =
        ModelBrowserQuery.Filter.VISION in filters && ability.imagesRefused &&
            passes(ability.copy(readsImages = true), filters)

    /**
     * One GET row, in enough detail for [passes] to ask.
     *
     * A [Server] carries a profile question, not a per-model one. [listCount] is how many
     * of its listed models pass the given filters, or null where there is no list at all.
     */
    sealed interface GetRow {
        data class Pull(val machine: String) : GetRow
        data object Connect : GetRow
        data object AddCloudKey : GetRow
        data class Download(
            val id: String,
            val readsImages: Boolean,
        ) : GetRow
        data class Server(
            val name: String,
            val custom: Boolean,
            val keyed: Boolean,
            val claimsE2ee: Boolean,
            val fixedAnswer: Boolean = false,
            val configured: Boolean = false,
            val listCount: (Set<ModelBrowserQuery.Filter>) -> Int? = { null },
        ) : GetRow
    }

    /**
     * The rows a tab offers before any chip applies, or null while offline. With no tab
     * chosen, the recommended download, pulls, Connect, presets and AddCloudKey are shown.
     */
    fun candidates(
        tab: WhereLocality?,
        online: Boolean,
        recommended: GetRow.Download?,
        downloadable: List<GetRow.Download>,
        pulls: List<GetRow.Pull>,
        customs: List<GetRow.Server>,
        presets: List<GetRow.Server>,
    ): List<GetRow>? {
        // Offline is null, which is distinct from an empty list of rows.
        if (!online) return null
        return when (tab) {
            null -> listOfNotNull(recommended) + pulls + GetRow.Connect + presets + GetRow.AddCloudKey
            WhereLocality.PHONE -> downloadable
            WhereLocality.HOME -> pulls + GetRow.Connect
            WhereLocality.CLOUD -> customs + presets + GetRow.AddCloudKey
        }
    }

    /**
     * GET with the standing filters applied. Pulls and Connect drop out under the
     * encrypted chip, a download must pass [passes] (it claims no encryption), AddCloudKey
     * always stays, and a server is judged by [server].
     */
    fun get(
        rows: List<GetRow>,
        filters: Set<ModelBrowserQuery.Filter>,
    ): List<Shown> = rows.mapNotNull { row ->
        when (row) {
            is GetRow.Pull, GetRow.Connect ->
                Shown(row, null).takeIf { ModelBrowserQuery.Filter.ENCRYPTED !in filters }
            // Kept under any chip.
            GetRow.AddCloudKey -> Shown(row, null)
            is GetRow.Download -> Shown(row, null)
                .takeIf { passes(Ability(row.readsImages, e2ee = false), filters) }
            is GetRow.Server -> server(row, filters)
        }
    }

    private fun server(
        row: GetRow.Server,
        filters: Set<ModelBrowserQuery.Filter>,
    ): Shown? {
        // A configured fixed-answer source is never shown. An unconfigured one appears only with
        // no chip on, and reads "set up" if keyed, otherwise "add key".
        if (row.fixedAnswer) {
            // A fixed-answer source is only shown, with no chip on, while it still needs
            // setting up.
            if (!row.configured && filters.isEmpty()) return Shown(row, if (row.keyed) "set up" else "add key")
            return null
        }
        // A keyless source is never counted, even if it could list models, so it always takes the
        // no-list branch below.
        val total = if (row.keyed) row.listCount(emptySet()) else null
        if (total == null) {
            // No list to count: only the declared encryption claim can rule the source out.
            if (ModelBrowserQuery.Filter.ENCRYPTED in filters && !row.claimsE2ee) return null
            // A keyless source is prompted to add a key.
            return Shown(row, if (row.keyed) null else "add key")
        }
        // With no chip on, the trailing text is the bare total, for example "12".
        if (filters.isEmpty()) return Shown(row, total.toString())
        // A keyed source whose filtered count comes back null is treated as keeping none, so it is
        // hidden.
        val kept = row.listCount(filters) ?: 0
        if (kept == 0) return null
        // For example, 3 of 12 listed models passing reads "3 of 12".
        return Shown(row, "$kept of $total")
    }

    /**
     * The empty-state line when chips are on and nothing is ready or recent: null while
     * any download or server row is still shown, else [PHONE_CANT_YET] or [NOTHING_MATCHES].
     */
    fun line(
        tab: WhereLocality?,
        filters: Set<ModelBrowserQuery.Filter>,
        ready: Int,
        recents: Int,
        get: List<Shown>?,
        imagesOnDevice: Boolean,
    ): String? {
        if (filters.isNotEmpty() && ready <= 0 && recents <= 0) {
            // Only a shown download or server row holds back the line; pulls, Connect and
            // AddCloudKey do not. A null list counts as showing nothing.
            if ((get ?: emptyList()).any { it.row is GetRow.Download || it.row is GetRow.Server }) return null
            // Only when the images chip is the sole chip; with both chips on, the generic line is
            // used.
            if (tab == WhereLocality.PHONE &&
                filters == setOf(ModelBrowserQuery.Filter.VISION) && !imagesOnDevice
            ) {
                return PHONE_CANT_YET
            }
            return NOTHING_MATCHES
        }
        return null
    }

    data class Shown(val row: GetRow, val trailing: String?)

    /** "12 models" / "3 of 12" — null reads as "no subtitle", not as a count of none. */
    fun count(shown: Int, total: Int): String? = when {
        /**
         * A zero total gives no subtitle even when shown is also zero.
         */
        total == 0 -> null
        shown == total -> if (total == 1) "1 model" else "$total models"
        else -> "$shown of $total"
    }

    /** The filter control's label: the heading, one chip's label, or every chip's summary. */
    fun control(filters: Set<ModelBrowserQuery.Filter>): String {
        // The order comes from [offered], not from the set, so the label is stable. Filters not in
        // [offered] are ignored.
        val named = offered.filter { it in filters }
        return when (named.size) {
            0 -> "show only"
            1 -> named.single().label
            else -> named.joinToString(" · ") { it.summary }
        }
    }
}
