package ai.galdator.app

import android.app.Activity

// Store review request; currently a no-op.
internal object StoreReview {
    /**
     * Callers may call this freely: the empty body has no effect and cannot throw.
     */
    @Suppress("UNUSED_PARAMETER")
    fun request(activity: Activity) {
    }
}
