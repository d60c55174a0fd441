package ai.galdator.app

import ai.galdator.inference.GroundingSource
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

// Composable content lambdas used by the message views (sources chip, retry button,
// and the labels and glyphs of the message context menus).

internal val sourcesChipContent =
    @Composable { s: List<GroundingSource> -> SourcesChip(s) }

// Retry affordance: a 16dp circular button with a refresh glyph that invokes the given callback.
internal val retryGoAroundVisual = @Composable { onRetry: () -> Unit ->
    Box(
        Modifier
            .offset(x = (-10).dp, y = 8.dp)
            .size(16.dp)
            .clip(CircleShape)
            .background(GaldatorColors.secondaryBackground)
            .border(1.dp, GaldatorColors.secondaryLabel.copy(0.4f), CircleShape)
            .clickable(onClick = onRetry)
            .semantics { contentDescription = "retry" }
            .testTag("chat.retry"),
        contentAlignment = Alignment.Center
    ) { RefreshGlyph(GaldatorColors.secondaryLabel, 8.dp) }
}

// "copy" menu label.
internal val copyTextContent =
    @Composable { Text("copy", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Copy glyph shown next to the "copy" label.
internal val copyIconContent =
    @Composable { CopyGlyph(GaldatorColors.label) }

// "think harder" context-menu label.
internal val thinkHarderTextContent =
    @Composable { Text("think harder", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Brain glyph shown next to the "think harder" label.
internal val thinkHarderGlyphContent =
    @Composable { BrainGlyph(GaldatorColors.label) }

// "copy" context-menu label.
internal val copyTextMenuContent =
    @Composable { Text("copy", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Copy glyph shown next to the "copy" context-menu label.
internal val copyGlyphMenuContent =
    @Composable { CopyGlyph(GaldatorColors.label) }

// "model info" context-menu label.
internal val modelInfoTextContent =
    @Composable { Text("model info", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Info glyph shown next to the "model info" label.
internal val modelInfoGlyphContent =
    @Composable { FilledCircleGlyph("i", GaldatorColors.label, 18.dp) }

/**
 * "copy model id" context-menu label, styled like the other menu labels. Because it is a top-level
 * value, every menu gets the same lambda instance instead of a new one on each composition.
 */
internal val copyModelIdTextContent =
    @Composable { Text("copy model id", color = GaldatorColors.label, style = MaterialTheme.typography.bodyLarge) }

// Copy glyph shown next to the "copy model id" label.
internal val copyModelIdGlyphContent =
    @Composable { CopyGlyph(GaldatorColors.label) }
