package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import ai.galdator.providers.LocalMemory
import ai.galdator.providers.LocalModel
import ai.galdator.providers.Provider
import ai.galdator.providers.WhereLocality
import ai.galdator.providers.WhereProviderPresentation
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp

/** On-device model download, styled like the Where rows: the model name, the
 *  metadata footnote, and the size or download progress as the trailing word. */
@Composable
private fun DownloadRow(
    model: LocalModel,
    fraction: Double?,
    failure: String?,
    totalMemBytes: Long,
    onStart: (LocalModel) -> Unit,
    onCancel: (String) -> Unit,
    parked: Boolean = false,
) {
    // Without a failure, an idle row warns when the model may not fit in memory.
    val warning = failure
        ?: if (fraction == null && LocalMemory.belowFloor(model, totalMemBytes)) "may not fit in memory on this device" else null
    // Percentages truncate, so a fraction of 0.426 shows "downloading 42%". A failure also sets
    // danger, not just the memory warning.
    WhereRowView(
        modelName = model.displayName,
        caption = WhereProviderPresentation.metadataRun(model.blurb, warning),
        locality = WhereLocality.PHONE,
        danger = warning != null,
        trailing = if (fraction == null) model.sizeLabel.lowercase() else {
            // A queued download says so instead of showing a frozen percentage.
            if (parked) "waiting for wi-fi" else "downloading ${(fraction * 100).toInt()}%"
        },
        fraction = fraction,
        onCancel = { onCancel(model.id) },
        // Starting is ignored while a download runs.
        onCommit = { if (fraction == null) onStart(model) },
        canDownload = fraction == null,
    )
}

/** One catalog row: name, preset caption and place glyph. A tap opens the
 *  connected provider when it already has a key, otherwise it starts adding it. */
@Composable
private fun PresetRow(
    preset: Provider,
    providers: List<Provider>,
    hasKey: (Provider) -> Boolean,
    trailing: String?,
    onAddPlace: (String, AddEditProviderModel.CustomStart?) -> Unit,
    onBrowse: (String) -> Unit,
) {
    // Presets match saved providers by endpoint, not by name; the key check uses the saved
    // provider when there is one.
    val existing = providers.firstOrNull { it.sameEndpoint(preset) }
    val connected = hasKey(existing ?: preset)
    // A fixed-answer service is only offered while no matching provider exists.
    if (preset.isFixedAnswerService) {
        if (existing == null) {
            WhereRowView(
                modelName = preset.name.lowercase(),
                caption = WhereProviderPresentation.presetCaption(preset),
                locality = WhereLocality.CLOUD,
                trailing = trailing,
                onCommit = { onAddPlace(preset.name, null) },
                fixedAnswer = GaldatorColors.tint,
                showsFeature = true,
                modifier = Modifier.testTag("where.preset.${preset.name.lowercase()}"),
            )
        }
        // Fixed-answer presets never reach the regular row below, so once a matching provider
        // exists the preset is hidden entirely.
        return
    }
    WhereRowView(
        modelName = preset.name.lowercase(),
        caption = WhereProviderPresentation.presetCaption(preset),
        locality = WhereLocality.CLOUD,
        trailing = trailing,
        onCommit = {
            if (connected) onBrowse((existing ?: preset).id) else onAddPlace(preset.name, null)
        },
        fixedAnswer = GaldatorColors.tint,
        showsFeature = true,
        verifiedBadge = preset.claimsEndToEndEncryption,
        modifier = Modifier.testTag("where.preset.${preset.name.lowercase()}"),
    )
}

// MARK: - Thinking (reasoning) preference

/**
 * The "Thinking" row on the account page. The value word sits beside the title
 * when both fit on one line; otherwise the bar decides the layout from its
 * [ReasoningUi.Bar.trailing].
 */
@Composable
fun ReasoningBar(bar: ReasoningUi.Bar, onOpen: () -> Unit) {
    // BoxWithConstraints supplies the maxWidth that the fit test compares against.
    BoxWithConstraints {
        val style = MaterialTheme.typography.bodyLarge
        val measurer = rememberTextMeasurer()
        val density = LocalDensity.current
        // The value sits beside the title only if both measured single-line widths plus a fixed
        // 76dp fit in maxWidth. Example: title 60px, value 80px, 76dp at density 2 gives 152px, so
        // 292px fits in a 320px row.
        val layout = bar.trailing(
            measurer.measure(bar.title, style, softWrap = false).size.width +
                measurer.measure(bar.value, style, softWrap = false).size.width +
                with(density) { 76.dp.roundToPx() } <= constraints.maxWidth
        )
        // With no value in the layout, the row gets no trailing slot at all.
        val trailing: (@Composable RowScope.() -> Unit)? = layout.value?.let { value ->
            {
                Text(
                    value,
                    color = GaldatorColors.secondaryLabel,
                    softWrap = false,
                    maxLines = 1,
                    style = style,
                )
            }
        }
        InsetRow(
            title = bar.title,
            subtitle = layout.subtitle,
            modifier = Modifier.testTag("where.reasoning"),
            onClick = onOpen,
            trailing = trailing,
            chevron = true,
        )
    }
}

/**
 * The thinking-level page: a back header and one row per level, the current
 * level marked with a check.
 */
@Composable
fun ReasoningLevelsPage(
    ui: ReasoningUi,
    onPick: (String) -> Unit,
    onBack: () -> Unit,
) {
    GroupedPage(
        header = { BackBar(onBack = onBack) },
    ) {
        insetSection {
            // Only the last row drops its separator; an empty level list leaves the section empty.
            for ((index, level) in ui.levels.withIndex()) {
                InsetRow(
                    title = ReasoningUi.valueLabel(level),
                    chevron = false,
                    trailingLabel = if (level == ui.effective) "✓" else null,
                    separator = index != ui.levels.lastIndex,
                    modifier = Modifier.testTag("where.reasoning.level.$level"),
                    onClick = { onPick(level) },
                )
            }
        }
    }
}
