/*
 * Draws a north-up map centred on the current solution, or a message when there is none. MapScreen
 * collects the sensor, solution and trail flows and mirrors the observations into a local state.
 * It works out the distance the view must cover and passes the values, in drawMapLayer's parameter
 * order, to MapCanvasDrawer inside a Canvas. drawMapLayer paints in layers: grid and scale bar,
 * GPS trail, observation bearing lines, the live observer, then the target, which is always at the
 * canvas centre. Pinch zoom multiplies a remembered state that survives recomposition.
 */
package com.teldefen.polar.ui.screens

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldefen.polar.engine.GpsCoord
import com.teldefen.polar.engine.ObsPoint
import com.teldefen.polar.engine.PolarMath
import com.teldefen.polar.engine.Solution
import com.teldefen.polar.ui.theme.Black
import com.teldefen.polar.ui.theme.BorderGold
import com.teldefen.polar.ui.theme.Cyan
import com.teldefen.polar.ui.theme.Gold
import com.teldefen.polar.ui.theme.GreenOK
import com.teldefen.polar.ui.theme.GreenTrail
import com.teldefen.polar.ui.theme.GridLabel
import com.teldefen.polar.ui.theme.GridLine
import com.teldefen.polar.ui.theme.RedAlert
import com.teldefen.polar.ui.theme.SurfaceAlt
import com.teldefen.polar.ui.theme.TextMuted
import com.teldefen.polar.viewmodel.PolarViewModel

import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.log10
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

@Composable
fun MapScreen(vm: PolarViewModel) {
    // Delegated reads, so any sensor, solution or trail change recomposes the screen and redraws
    // the canvas.
    val s        by vm.sensor.collectAsState()
    val solution by vm.solution.collectAsState()
    val trail    by vm.trail.collectAsState()
    // Zoom (pinch) and the observations reach the drawer as states; zoom is read only when drawing
    val observations = remember { mutableStateOf(vm.observations.value) }
    // Keyed on vm, so the collector restarts only if a different view model is passed. The initial
    // value avoids an empty first frame.
    LaunchedEffect(vm) { vm.observations.collect { observations.value = it } }
    val zoom = remember { mutableStateOf(1f) }
    val textMeasurer = rememberTextMeasurer()

    Column(Modifier.fillMaxSize().background(Black)) {
        // ── Bandeau ──────────────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth().background(SurfaceAlt).padding(horizontal = 12.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("NORD ↑  ·  TRACE ${trail.size} PTS", color = GreenOK, fontSize = 10.sp,
                fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
            Text("EFFACER TRACE", color = GreenTrail, fontSize = 10.sp, fontWeight = FontWeight.Black,
                fontFamily = FontFamily.Monospace,
                modifier = Modifier.border(1.dp, BorderGold, RoundedCornerShape(2.dp))
                    .clickable { vm.clearTrail() }.padding(horizontal = 8.dp, vertical = 4.dp))
        }

        // A local copy so the null check smart-casts; a delegated property cannot be smart-cast.
        val sol = solution
        if (sol == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("AUCUNE SOLUTION\nCAPTUREZ DES RELÈVEMENTS", color = TextMuted, fontSize = 12.sp,
                    fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
            }
        } else {
            // Half-extent at zoom 1: the target's accuracy, every observation and the observer fit
            val here = GpsCoord(s.displayLat, s.displayLon)
            // Takes the farthest of every observation and the observer (when fixed) from the
            // target, floored at twice the accuracy and at 50 m. Farthest 300 m with 10 m accuracy
            // gives 300. Everything within 20 m with 5 m accuracy gives 50.
            val spanM = (observations.value.map { it.pos } + if (s.gpsOk) listOf(here) else emptyList())
                .maxOfOrNull { PolarMath.distBetween(sol.coord, it) }
                .let { max(max(it ?: 0.0, sol.accuracyM * 2), 50.0) }
            // Without a fix, it falls back to the distance stored at solve time.
            val liveDistM = if (s.gpsOk) PolarMath.distBetween(here, sol.coord) else sol.distM
            Canvas(
                Modifier.fillMaxSize().testTag("carte").clipToBounds().pointerInput(Unit) {
                    // Zoom multiplies by each pinch factor and is clamped. From zoom 18, a 1.5×
                    // pinch gives 27, which is clamped to 20.
                    detectTransformGestures { _, _, z, _ -> zoom.value = (zoom.value * z).coerceIn(0.25f, 20f) }
                }
            ) {
                // invoke(this) hands the Canvas's DrawScope to the drawer.
                MapCanvasDrawer(spanM, s.azDeg, textMeasurer, zoom, trail, sol, s.gpsOk, s.displayLat,
                    s.displayLon, s.displayAccM, s.elvDeg, liveDistM, observations).invoke(this)
            }
        }
    }
}

// ── Couche carte ─────────────────────────────────────────────────────────────
// North-up metric map centred on the target: spanM is the half-extent to fit at zoom 1;
// observer* and the heading come from the live sensors, liveDistM is observer → target.
fun drawMapLayer(
    spanM: Double, headingDeg: Float, textMeasurer: TextMeasurer, zoom: MutableState<Float>,
    trail: List<Pair<Double, Double>>, solution: Solution, gpsOk: Boolean,
    observerLat: Double, observerLon: Double, observerAccM: Float, observerElvDeg: Float,
    liveDistM: Double, observations: MutableState<List<ObsPoint>>,
    drawScope: DrawScope
): Unit = with(drawScope) {
    // Fits spanM into half the shorter side with a 15% margin, then applies zoom. A 1000 px square
    // with spanM 300 at zoom 1 gives 500 / 345 ≈ 1.45 px/m.
    val pxPerM = (min(size.width, size.height) / 2f / (spanM * 1.15) * zoom.value).toFloat()
    // Metres per degree of latitude, taken from the same haversine the solver uses (about 111,195
    // m).
    val mLat = PolarMath.distBetween(GpsCoord(0.0, 0.0), GpsCoord(1.0, 0.0))
    val mLon = mLat * cos(Math.toRadians(solution.coord.lat))
    // Screen y grows downward, so northward offsets are subtracted. The solution's coordinate maps
    // exactly to the centre.
    fun toPx(lat: Double, lon: Double) = Offset(
        center.x + ((lon - solution.coord.lon) * mLon * pxPerM).toFloat(),
        center.y - ((lat - solution.coord.lat) * mLat * pxPerM).toFloat())
    fun label(text: String, at: Offset, color: Color) = drawText(
        textMeasurer, text, at,
        TextStyle(color = color, fontSize = 10.sp, fontFamily = FontFamily.Monospace, fontWeight = FontWeight.Bold))

    // ── Grille et échelle (pas 1·2·5 × 10ⁿ, environ quatre mailles par demi-largeur)
    val rawStep = min(size.width, size.height) / 2f / pxPerM / 4.0
    val mag = 10.0.pow(floor(log10(rawStep)))
    // floor(log10) keeps rawStep below 10·mag, so first() always finds the last entry at worst.
    val stepM = listOf(1.0, 2.0, 5.0, 10.0).first { it * mag >= rawStep } * mag
    val stepPx = (stepM * pxPerM).toFloat()
    // Starts at the leftmost line in phase with the centre, so a grid line runs through the
    // target.
    var gx = center.x - floor(center.x / stepPx) * stepPx
    while (gx <= size.width) { drawLine(GridLine, Offset(gx, 0f), Offset(gx, size.height)); gx += stepPx }
    var gy = center.y - floor(center.y / stepPx) * stepPx
    while (gy <= size.height) { drawLine(GridLine, Offset(0f, gy), Offset(size.width, gy)); gy += stepPx }
    // The scale bar is exactly one grid step long and labelled with that step.
    drawLine(GridLabel, Offset(8f, size.height - 8f), Offset(8f + stepPx, size.height - 8f), strokeWidth = 3f)
    label("%.0f m".format(stepM), Offset(8f, size.height - 36f), GridLabel)

    // ── Trace GPS
    val path = Path()
    // The trail holds (lat, lon) pairs in order. An empty trail builds an empty path and nothing
    // shows.
    trail.forEachIndexed { i, (lat, lon) ->
        val p = toPx(lat, lon)
        if (i == 0) path.moveTo(p.x, p.y) else path.lineTo(p.x, p.y)
    }
    drawPath(path, GreenTrail, style = Stroke(width = 3f))

    // ── Observations et leurs relèvements
    val reach = (size.width + size.height) * 2f
    observations.value.forEach { o ->
        val p = toPx(o.pos.lat, o.pos.lon)
        val a = Math.toRadians(o.azDeg.toDouble())
        // The bearing goes east by sin and up the screen (north) by cos, matching the solver's
        // direction vector.
        drawLine(Gold.copy(alpha = 0.6f), p,
            Offset(p.x + (sin(a) * reach).toFloat(), p.y - (cos(a) * reach).toFloat()), strokeWidth = 2f)
        drawCircle(Gold, 7f, p)
        label("#${o.id}", p + Offset(10f, -10f), Gold)
    }

    // ── Observateur : précision, cap et élévation
    if (gpsOk) {
        val p = toPx(observerLat, observerLon)
        val h = Math.toRadians(headingDeg.toDouble())
        // The accuracy radius is in metres and scaled to pixels, so it grows and shrinks with
        // zoom.
        drawCircle(Cyan.copy(alpha = 0.15f), observerAccM * pxPerM, p)
        // A fixed 40 px tick shows the live compass heading regardless of zoom.
        drawLine(Cyan, p, Offset(p.x + (sin(h) * 40).toFloat(), p.y - (cos(h) * 40).toFloat()), strokeWidth = 4f)
        drawCircle(Cyan, 8f, p)
        label("%.0f° / %+.0f°".format(headingDeg, observerElvDeg), p + Offset(10f, 6f), Cyan)
    }

    // ── Cible : cercle de précision, MGRS et distance
    val r = max((solution.accuracyM * pxPerM).toFloat(), 12f)
    drawCircle(RedAlert.copy(alpha = 0.2f), r, center)
    drawCircle(RedAlert, r, center, style = Stroke(width = 2f))
    drawCircle(RedAlert, 9f, center)
    // Two lines are drawn just right of the ring: the MGRS reference and the live distance from
    // the observer.
    label("${solution.mgrs}\n%.0f m".format(liveDistM), center + Offset(r + 6f, -14f), RedAlert)
}
