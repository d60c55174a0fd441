/*
 * Copies the dim state's current value into the layer's alpha each time the block runs.
 */
package ai.galdator.app

import androidx.compose.runtime.State
import androidx.compose.ui.graphics.GraphicsLayerScope

internal class DimAlphaLayer(private val dim: State<Float>) : (GraphicsLayerScope) -> Unit {
    override fun invoke(graphicsLayer: GraphicsLayerScope) {
        graphicsLayer.alpha = dim.value
    }
}
