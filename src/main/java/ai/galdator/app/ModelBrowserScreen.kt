/*
 * Holds the user's search, sort and filters as one query value in local state, seeded from the
 * query parameter. It loads the door's live list once per visit. On every recomposition it
 * rebuilds a listing from the shown models, that query, the current model id and the door's flags.
 * The banner's search pill, sort picker and filter pills each copy the query with one field
 * changed, and that change recomposes the listing. The body draws, in order, the count footer, the
 * optional custom-id row, an empty note and the listing's non-empty sections. SortPicker is a
 * dropdown over the listing's sorts that draws nothing when there is only one.
 */
package ai.galdator.app

import ai.galdator.providers.KnownModel
import ai.galdator.providers.ModelBrowserDoor
import ai.galdator.providers.ModelBrowserListing
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.ModelCatalog
import ai.galdator.providers.metaLabel
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/**
 * A provider's model catalog to pick from: the [door]'s cached models, replaced by its live
 * listing when that arrives, searched, filtered and sorted through [ModelBrowserListing]. A tap
 * picks the model; a long press copies its id. Where the door allows custom ids, a search that
 * matches nothing offers the typed id itself.
 */
@Composable
fun ModelBrowserScreen(
    door: ModelBrowserDoor,
    onPick: (KnownModel) -> Unit,
    onBack: () -> Unit,
    currentModel: String = "",
    onCopy: (String) -> Unit = {},
    query: ModelBrowserQuery = ModelBrowserQuery(),
    showOnly: Set<ModelBrowserQuery.Filter> = emptySet(),
    showDetails: Boolean = false,
) {
    // The caller may build a new door on each redraw, so the page keeps its own state for as long
    // as it is up and loads the live list once, through the latest door.
    var refine by remember { mutableStateOf(query) }
    // Stays null until a live load returns a non-empty list; while null the door's cached models
    // are shown.
    var live by remember { mutableStateOf<List<KnownModel>?>(null) }
    // True only when the door has a loader, so a door without one never shows the loading or
    // refreshing text.
    var loading by remember { mutableStateOf(door.liveLoader != null) }
    // The effect below starts once and keeps its first lambda, so it reads the door through this
    // holder to get the one from the latest composition.
    val latestDoor by rememberUpdatedState(door)
    // Keyed on Unit, so it runs once each time the screen enters composition; a new door passed
    // later does not restart the load.
    LaunchedEffect(Unit) {
        // A live list that fails or comes back empty leaves the cached one up.
        latestDoor.liveLoader?.let { load -> runLoad { load() } }?.takeIf { it.isNotEmpty() }?.let { live = it }
        // Cleared once the load ends, whether it succeeded, failed or returned empty; a
        // cancellation rethrown by runLoad skips this line, but the state goes away with the
        // screen.
        loading = false
    }
    // Once live is set it wins; otherwise the current door's models are read on each
    // recomposition.
    val models = live ?: door.models
    // Nothing here is remembered, so a change to the query, the live list, the current id or the
    // door's flags shows up in the next frame.
    val listing = ModelBrowserListing.of(
        models = models,
        query = refine,
        tiered = door.showsConfidentialityTags,
        selectedID = currentModel,
        allowsCustomID = door.allowsCustomID,
        carried = showOnly,
    )
    GroupedPage(
        titleBar = { NavBar(title = "models", leading = { BackButton(onBack) }) },
        banner = {
            Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Typing replaces only the text and keeps the sort and filters.
                SearchPill(refine.text, { refine = refine.copy(text = it) }, Modifier.testTag("browse.search"))
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // Picking a sort replaces only the sort field of the query.
                    SortPicker(listing) { refine = refine.copy(sort = it) }
                    // The pills offered come from the listing, while whether each is on comes from
                    // the query's own filter set.
                    listing.filters.forEach { filter ->
                        val on = filter in refine.filters
                        PillButton(
                            text = filter.summary,
                            color = if (on) GaldatorColors.tint else GaldatorColors.secondaryLabel,
                            onClick = { refine = refine.copy(filters = if (on) refine.filters - filter else refine.filters + filter) },
                            modifier = Modifier.testTag("browse.filter.${filter.name}"),
                        )
                    }
                }
            }
        },
        topInset = LABEL_FIRST_INSET,
    ) {
        // For example, while loading with no cached models it reads "loading models…"; while
        // loading with cached models it reads the count plus " · refreshing…"; after loading it
        // adds the active summary when the listing has one.
        GroupFooter(
            when {
                loading && models.isEmpty() -> "loading models…"
                loading -> listing.countLabel + " · refreshing…"
                else -> listing.activeSummary?.let { "${listing.countLabel} · $it" } ?: listing.countLabel
            },
            modifier = Modifier.testTag("browse.count"),
        )
        // Tapping this row makes a KnownModel from the typed id, with the catalog's display name
        // and vendor label for it and an empty last field.
        listing.customID?.let { id ->
            InsetGroup {
                InsetRow(
                    title = "use “$id”",
                    subtitle = "not in the list — the provider may still serve it",
                    titleColor = GaldatorColors.tint,
                    showDivider = false,
                    onClick = { onPick(KnownModel(id, ModelCatalog.displayName(id), ModelCatalog.vendorLabel(id), "")) },
                )
            }
        }
        // The empty note is held back while loading and whenever the custom-id row stands in. It
        // tells a source that listed nothing apart from a search or filter that matched nothing.
        if (listing.isEmpty && listing.customID == null && !loading) {
            GroupFooter(if (models.isEmpty()) "this place listed no models." else "no models match.")
        }
        // Sections with no rows are skipped, so no header or empty group is drawn for them.
        listing.sections.filter { it.rows.isNotEmpty() }.forEach { section ->
            section.header?.let { SectionLabel(it, grouped = true) }
            InsetGroup {
                // Each subtitle part is null unless its row flag or data allows it: vendor
                // (lowercased, non-blank, when showsVendor), tier label (when showsTier), meta
                // label, deprecation label, and id (only with showDetails). If every part is
                // absent the subtitle becomes null rather than an empty line.
                section.rows.forEachIndexed { i, row ->
                    val m = row.model
                    InsetRow(
                        title = m.displayName,
                        subtitle = listOfNotNull(
                            m.vendor.lowercase().takeIf { row.showsVendor && it.isNotBlank() },
                            row.tier?.label?.takeIf { row.showsTier },
                            m.metaLabel.takeIf { it.isNotEmpty() },
                            m.deprecationLabel,
                            m.id.takeIf { showDetails },
                        ).joinToString(" · ").ifEmpty { null },
                        onClick = { onPick(m) },
                        onLongClick = { onCopy(m.id) },
                        trailing = if (row.isSelected) ({ SelectedCheck() }) else null,
                        titleAccessory = if (m.isNew) ({ Text("new", color = GaldatorColors.tint) }) else null,
                        showDivider = i < section.rows.lastIndex,
                        modifier = Modifier.testTag("browse.row.${m.id}"),
                    )
                }
            }
        }
    }
}

/** The sort control: the sort in force, opening the sorts this list can order by. */
@Composable
private fun SortPicker(listing: ModelBrowserListing, onSort: (ModelBrowserQuery.Sort) -> Unit) {
    // With fewer than two sorts there is nothing to choose, so no pill is drawn.
    if (listing.sorts.size < 2) return
    // Menu visibility is local to this picker and starts closed.
    var open by remember { mutableStateOf(false) }
    Box {
        // The pill names the listing's effective sort, not the raw sort stored in the query.
        PillButton(text = "↕ " + listing.effectiveSort.summary, onClick = { open = true })
        DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
            listing.sorts.forEach { sort ->
                DropdownMenuItem(
                    text = { Text((if (sort == listing.effectiveSort) "✓ " else "   ") + sort.label) },
                    onClick = {
                        open = false
                        onSort(sort)
                    },
                )
            }
        }
    }
}
