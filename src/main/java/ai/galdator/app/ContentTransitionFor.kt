/*
 * Chooses the transition used when the displayed chat message changes, based on the captured UI
 * state.
 */
package ai.galdator.app

import androidx.compose.animation.AnimatedContentTransitionScope
import androidx.compose.animation.ContentTransform
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith

internal class ContentTransitionFor(private val state: ChatUiState) :
    (AnimatedContentTransitionScope<ChatMessage>) -> ContentTransform {
    override fun invoke(t: AnimatedContentTransitionScope<ChatMessage>): ContentTransform = with(t) {
        // A crossfade runs only while a superseding is active.
        if (state.superseding.isActive) {
            // Enter and exit share the same Motion.swap() spec, and null means no size transform.
            fadeIn(Motion.swap()) togetherWith fadeOut(Motion.swap()) using null
        } else {
            // Otherwise the new message replaces the old one at once, with no animation.
            EnterTransition.None togetherWith ExitTransition.None using null
        }
    }
}
