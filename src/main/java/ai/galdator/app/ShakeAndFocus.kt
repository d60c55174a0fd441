package ai.galdator.app

import ai.galdator.providers.AddEditProviderModel
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.ui.focus.FocusRequester

internal suspend fun shakeAndFocus(
    model: AddEditProviderModel,
    shake: Animatable<Float, AnimationVector1D>,
    keyFocus: FocusRequester,
) {
    // No focus request has been made yet, so there is nothing to flag.
    if (model.keyFocusRequest == 0) return
    // Focus the key field and shake the key row. `requestFocus()` throws if the
    // field's focus node is not attached; `runCatching` swallows any failure so
    // the shake below still plays.
    runCatching { keyFocus.requestFocus() }
    // Snap to 0 first so the shake replays from rest after an earlier shake ended at 1.
    shake.snapTo(0f)
    shake.animateTo(1f, Motion.shake())
}
