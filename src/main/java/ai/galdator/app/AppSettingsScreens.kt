package ai.galdator.app

import ai.galdator.inference.BraveWebSearchTool
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp

val CREDITS = listOf(
    Dependency("OkHttp", "Apache-2.0", "http and tls", "https://github.com/square/okhttp"),
    Dependency("Jetpack Compose · Room", "Apache-2.0", "the ui and the chat store", "https://developer.android.com/jetpack"),
    Dependency("kotlinx.serialization · coroutines", "Apache-2.0", "json and concurrency", "https://github.com/Kotlin/kotlinx.serialization"),
    Dependency("Bouncy Castle", "MIT", "the crypto behind e2ee and attestation", "https://www.bouncycastle.org"),
    Dependency("secp256k1-kmp", "Apache-2.0", "signature checks on attested replies", "https://github.com/ACINQ/secp256k1-kmp"),
    Dependency("dcap-qvl-android", "MIT", "intel tdx quote verification", "https://github.com/Daldevel-Network/dcap-qvl"),
    Dependency("Coil", "Apache-2.0", "image loading", "https://github.com/coil-kt/coil"),
)

/**
 * Zero reads "none" rather than "0 setups". A negative count falls to the plural branch, e.g. -1
 * gives "-1 setups".
 */
fun placesSummary(managedCount: Int): String = when (managedCount) {
    0 -> "none"
    1 -> "1 setup"
    else -> "$managedCount setups"
}

/**
 * This `when` has no `else`, so adding a KeyCheck value fails to compile until it gets a glyph
 * here. UNREACHABLE and BRAVE_UNAVAILABLE share one glyph.
 */
fun keyCheckGlyph(check: BraveWebSearchTool.KeyCheck): String = when (check) {
    BraveWebSearchTool.KeyCheck.VALID -> "✓"
    BraveWebSearchTool.KeyCheck.REJECTED -> "✕"
    BraveWebSearchTool.KeyCheck.OUT_OF_CREDIT -> "💳"
    BraveWebSearchTool.KeyCheck.UNREACHABLE, BraveWebSearchTool.KeyCheck.BRAVE_UNAVAILABLE -> "⚠"
}

/**
 * Only VALID and REJECTED get a tone. Any other value, including one added to KeyCheck later,
 * falls to NEUTRAL without a compile error.
 */
fun keyCheckTone(check: BraveWebSearchTool.KeyCheck): KeyCheckTone = when (check) {
    BraveWebSearchTool.KeyCheck.VALID -> KeyCheckTone.GOOD
    BraveWebSearchTool.KeyCheck.REJECTED -> KeyCheckTone.BAD
    else -> KeyCheckTone.NEUTRAL
}

@Composable
private fun Header(title: String, onBack: () -> Unit) {
    NavBar(title = title, leading = { BackButton(onBack) })
}

@Composable
internal fun Section(title: String) {
    SectionLabel(text = title)
}

@Composable
internal fun Footer(text: String) {
    GroupFooter(text)
}

/** Wraps a single navigation row in its own inset group. */
@Composable
private fun NavRow(label: String, trailing: String? = null, onClick: () -> Unit) = InsetGroup {
    // The divider is off because this row is alone in its group, so nothing follows it.
    NavItem(label, trailing = trailing, divider = false, onClick = onClick)
}

@Composable
private fun NavItem(
    label: String,
    trailing: String? = null,
    divider: Boolean = true,
    glyph: ImageVector? = null,
    /** A live leading visual; wins over [glyph]. */
    leading: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) = InsetRow(
    text = label,
    leading = leading ?: glyph?.let { vector ->
        { Icon(vector, contentDescription = null, modifier = Modifier.size(20.dp), tint = GaldatorColors.tint) }
    },
    trailing = {
        trailing?.let { Text(it, color = GaldatorColors.secondaryLabel, style = MaterialTheme.typography.bodyLarge) }
    },
    showChevron = true, divider = divider, onClick = onClick,
)

@Composable
internal fun Group(content: @Composable () -> Unit) = InsetGroup(content = content)
