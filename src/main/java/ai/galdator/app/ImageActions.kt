package ai.galdator.app

/**
 * Per-image context-menu actions carried through the image-presentation layer.
 *
 * Any action may be null, in which case its row is simply omitted (see [ImageMenu.rows]). If ALL are
 * null, [any] is false and there is nothing to show.
 *
 * [haptics] gates the tactile "the menu opened" vibration.
 */
data class ImageActions(
    val copy: ((ChatImage) -> Unit)? = null,
    val save: ((ChatImage) -> Unit)? = null,
    val share: ((ChatImage) -> Unit)? = null,
    val haptics: Boolean = true,
) {
    /** True when at least one action is wired, i.e. a long-press has something to show. */
    val any: Boolean get() = copy != null || save != null || share != null
}
