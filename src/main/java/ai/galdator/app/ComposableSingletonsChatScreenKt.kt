/*
 * Five parameterless composable lambdas are stored as vals, so each is built once and the same
 * instance can be passed wherever a slot takes a glyph. They differ only in icon, tint and size,
 * and all use the shared GaldatorColors palette.
 */
package ai.galdator.app

import ai.galdator.providers.WhereLocality
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared composable lambdas used by ChatScreen.
 */
internal object ComposableSingletonsChatScreen {
    internal val onDeviceGlyph: @Composable () -> Unit = {
        LocalityGlyph(
            locality = WhereLocality.PHONE,
            tint = GaldatorColors.label,
            size = 16.dp,
        )
    }

    /**
     * Drawn at 18 dp rather than the 16 dp the other glyphs use.
     */
    internal val selfHostedGlyph: @Composable () -> Unit = {
        LaptopLockGlyph(
            tint = GaldatorColors.label,
            size = 18.dp,
        )
    }

    /**
     * The same lock icon as advisoryLock, told apart only by its red tint; a null
     * contentDescription makes accessibility services skip it.
     */
    internal val failedLock: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = GaldatorColors.red,
        )
    }

    internal val advisoryLock: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Lock,
            contentDescription = null,
            modifier = Modifier.size(16.dp),
            tint = GaldatorColors.orange,
        )
    }

    /**
     * The locked flag is fixed to true, so this glyph always shows the closed state.
     */
    internal val lockedGlyph: @Composable () -> Unit = {
        LockGlyph(
            locked = true,
            tint = GaldatorColors.label,
            size = 16.dp,
        )
    }
}
