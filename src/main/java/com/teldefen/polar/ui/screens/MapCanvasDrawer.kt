package com.teldefen.polar.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.teldefen.polar.engine.Solution

// Draw callback holding the captured map values; drawing itself happens in drawMapLayer
class MapCanvasDrawer(val firstDouble: Double, val firstFloat: Float, val textMeasurer: TextMeasurer, val firstState: MutableState<*>, val list: List<*>, val solution: Solution, val flag: Boolean, val secondDouble: Double, val thirdDouble: Double, val secondFloat: Float, val thirdFloat: Float, val fourthDouble: Double, val secondState: MutableState<*>) : Function1<DrawScope, Any?> {
    /**
     * Passes the captured values to drawMapLayer in constructor order, with the DrawScope last, so
     * each argument must keep its position when either signature changes.
     */
    override fun invoke(drawScope: DrawScope): Any? {
        return drawMapLayer(firstDouble, firstFloat, textMeasurer, firstState, list, solution, flag, secondDouble, thirdDouble, secondFloat, thirdFloat, fourthDouble, secondState, drawScope)
    }
}
