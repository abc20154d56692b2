/*
 * Bundles map values fixed at construction into an object that is itself a (DrawScope) -> Unit, so
 * it can be handed to a canvas as its draw callback. Each call forwards every value plus the scope
 * to drawMapLayer. Zoom and observations are passed as MutableState holders rather than copied
 * values.
 */
package com.teldefen.polar.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.TextMeasurer
import com.teldefen.polar.engine.ObsPoint
import com.teldefen.polar.engine.Solution

// Draw callback holding the captured map values; drawing itself happens in drawMapLayer
class MapCanvasDrawer(val spanM: Double, val headingDeg: Float, val textMeasurer: TextMeasurer, val zoom: MutableState<Float>, val trail: List<Pair<Double, Double>>, val solution: Solution, val gpsOk: Boolean, val observerLat: Double, val observerLon: Double, val observerAccM: Float, val observerElvDeg: Float, val liveDistM: Double, val observations: MutableState<List<ObsPoint>>) : (DrawScope) -> Unit {
    override fun invoke(drawScope: DrawScope) {
        // The arguments are positional, so their order must match drawMapLayer's parameters, with
        // the draw scope last.
        drawMapLayer(spanM, headingDeg, textMeasurer, zoom, trail, solution, gpsOk, observerLat, observerLon, observerAccM, observerElvDeg, liveDistM, observations, drawScope)
    }
}
