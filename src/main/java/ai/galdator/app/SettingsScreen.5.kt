package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel.CustomStart
import ai.galdator.providers.LocalModel
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereFilter
import ai.galdator.providers.WhereGetPolicy
import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.util.Locale

// The "where" sheet's get-rows: one row per shown entry, chosen by its row kind.
@Composable
private fun whereSheetRows(
	filters: List<WhereFilter.Shown>,
	policy: WhereGetPolicy,
	providers: List<Provider>,
	onAdd: (String?, CustomStart) -> Unit,
	progress: Map<String, Double>,
	statuses: Map<String, String>,
	bytes: Long,
	onDownload: (LocalModel) -> Unit,
	onDownloadAction: (String) -> Unit,
	installedIds: Set<String>,
	onPull: (String) -> Unit,
	onBrowse: (providerId: String) -> Unit,
	filterState: MutableState<Set<ModelBrowserQuery.Filter>>,
	onPreset: (String) -> Unit,
) {
	// A row whose catalog entry, provider or preset can't be found draws nothing, so the sheet can
	// show fewer rows than there are filters.
	filters.forEach { shown -> when (val row = shown.row) {
		is WhereFilter.GetRow.Download -> policy.catalog.find { it.id == row.id }
			?.let { model ->
				DownloadRow(model, progress[model.id], statuses[model.id], bytes, onDownload, onDownloadAction, installedIds.contains(model.id))
			}
		is WhereFilter.GetRow.Pull -> providers.find { it.id == row.machine }
			?.let { provider -> PullRow(policy, provider, onPull) }
		// Connect and add-cloud-key both pass a null first argument to onAdd and differ only in
		// their CustomStart.
		WhereFilter.GetRow.Connect -> AddRow("connect a computer", "ollama, lm studio, or any openai-compatible server",
			WhereLocality.HOME) { onAdd(null, CustomStart.COMPUTER) }
		is WhereFilter.GetRow.Server -> if (row.custom) {
			// Custom servers match a provider by id equal to the row's name; non-custom rows match
			// a preset by lowercased name instead.
			providers.find { it.id == row.name }
				?.let { provider ->
					val count = shown.trailing
					// With a filter ticked the trailing count is shown; otherwise the provider's browse caption.
					val subtitle = if (count != null && filterState.value.isNotEmpty()) "$count models on this setup" else policy.browseCaption(provider)
					// The trailing count is ignored unless at least one browser filter is ticked,
					// even when present.
					AddRow("browse ${policy.browseName(provider)}", subtitle, WhereLocality.CLOUD, Icons.Filled.Search) { onBrowse(provider.id) }
				}
		} else Provider.presets.find { it.name.lowercase(Locale.ROOT) == row.name }
			?.let { preset -> PresetRow(preset, providers, onPreset, shown.trailing, onAdd, onBrowse) }
		WhereFilter.GetRow.AddCloudKey -> AddRow("add a cloud key", "configures an api key for any provider",
			WhereLocality.CLOUD, icon = { KeyIcon(16.dp) }) {
			onAdd(null, CustomStart.CLOUD_KEY)
		}
	}
	}
}

// Footer text for the chosen locality filter; null when no filter is picked.
fun filterFooter(filter: WhereLocality?, networkSatisfied: Boolean): String? = when {
	// Being offline outranks any filter, so this footer shows even when no filter is picked; null
	// comes back only when online with no filter.
	!networkSatisfied -> "offline — only on-device setups can answer until you're back on a network."
	filter == null -> null
	else -> when (filter) {
		WhereLocality.HOME -> "stays on your machines — laptop, desktop, or home server."
		WhereLocality.DEVICE -> "runs entirely on this device. no key; nothing leaves the phone unless web search is on."
		WhereLocality.CLOUD -> "runs on someone else's hardware. each row says whether it's end-to-end encrypted."
	}
}

// ── shared little widgets ─────────────────────────────────────────────────────────────

/** Section header: a title-medium section label with an adjustable top padding. */
@Composable private fun SectionHeader(title: String, topPadding: Dp = 20.dp) =
	SectionLabel(title, style = MaterialTheme.typography.titleMedium, topPadding = topPadding)

@Composable private fun Caption(text: String) = GroupFooter(text)

@Composable
private fun Banner(title: String, body: String, action: String? = null, onAction: () -> Unit = {}) = InsetGroup(Modifier.padding(vertical = 4.dp)) {
	// Banners always use the error tint and error-container background, whatever their message.
	WarmthBannerContent(
		title = title, message = body, actionLabel = action, onAction = onAction,
		modifier = Modifier.fillMaxWidth(), tint = MaterialTheme.colorScheme.error, background = MaterialTheme.colorScheme.errorContainer,
	)
}
