package ai.galdator.app

import ai.galdator.providers.Equipped
import ai.galdator.providers.LocalModel
import ai.galdator.providers.ModelBrowserQuery
import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.disabled
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// The reasoning-levels picker page.
@Composable
private fun ReasoningLevelsNavBar(onBack: () -> Unit) {
    NavBar(
        title = "reasoning",
        leading = { BackButton(onBack) },
    )
}

@Composable
private fun ColumnScope.ReasoningLevelsPageContent(ui: ReasoningUi, onPick: (String) -> Unit) {
    // The model section label appears only when ui.bar is non-null.
    ui.bar?.let { SectionLabel(it.model) }
    InsetGroup {
        // Disabled levels get a null onClick so the row cannot be tapped, and are marked disabled
        // in semantics so accessibility services report them that way. Every row but the last
        // draws a divider, and each carries a test tag built from its level value.
        ui.levels.forEachIndexed { i, lvl ->
            InsetRow(
                label = lvl.label,
                onClick = if (lvl.enabled) {{ onPick(lvl.level) }} else null,
                labelColor = if (lvl.enabled) GaldatorColors.label else GaldatorColors.tertiaryLabel,
                modifier = Modifier
                    .testTag("reasoning.level.${lvl.level}")
                    .semantics { if (!lvl.enabled) disabled() },
                showDivider = i < ui.levels.lastIndex,
                // Check mark only on the picked level.
                trailing = {
                    if (lvl.picked) {
                        Icon(
                            Icons.Filled.Check, contentDescription = "selected",
                            modifier = Modifier.size(20.dp), tint = GaldatorColors.tint,
                        )
                    }
                },
            )
        }
    }
    // Footers follow the group in list order, and nothing is drawn when the list is empty.
    ui.levelsFooter.forEach { GroupFooter(it) }
}

/**
 * Writing state.value recomposes whatever reads that state.
 */
internal fun setWhereText(state: MutableState<String>, v: String) { state.value = v }
private fun setWhereLocality(state: MutableState<WhereLocality>, v: WhereLocality) { state.value = v }
private fun setWhereFilters(state: MutableState<Set<ModelBrowserQuery.Filter>>, v: Set<ModelBrowserQuery.Filter>) { state.value = v }
private fun setWhereEquipped(state: MutableState<Equipped>, v: Equipped) { state.value = v }
private fun setWhereModel(state: MutableState<LocalModel?>, v: LocalModel?) { state.value = v }
private fun setWhereEquippedOther(state: MutableState<Equipped?>, v: Equipped?) { state.value = v }
