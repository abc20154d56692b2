/*
 * Renders the capture screen from five view model flows: sensors, observations, solution, selected
 * range, and distance since the last capture. User actions go straight back to the view model:
 * choosing a range, capturing, removing one observation, or clearing all of them. The solution
 * card appears only while a solution exists. Panel and Readout are the card and label/value row
 * reused by every section, and the screen itself keeps no state of its own.
 */
package com.teldefen.polar.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldefen.polar.engine.TargetRange
import com.teldefen.polar.ui.theme.Black
import com.teldefen.polar.ui.theme.BorderGold
import com.teldefen.polar.ui.theme.Cyan
import com.teldefen.polar.ui.theme.Gold
import com.teldefen.polar.ui.theme.GoldFaint
import com.teldefen.polar.ui.theme.GreenOK
import com.teldefen.polar.ui.theme.OrangeWarn
import com.teldefen.polar.ui.theme.RedAlert
import com.teldefen.polar.ui.theme.SurfaceCard
import com.teldefen.polar.ui.theme.TextMuted
import com.teldefen.polar.ui.theme.TextPrimary
import com.teldefen.polar.viewmodel.PolarViewModel

@Composable
fun AcquisitionScreen(vm: PolarViewModel) {
    // Read here rather than delegated, so that every change recomposes this whole screen and
    // the capture button asks vm.canCapture() again.
    val s        = vm.sensor.collectAsState().value
    val obs      = vm.observations.collectAsState().value
    val solution = vm.solution.collectAsState().value
    val range    = vm.targetRange.collectAsState().value
    // Metres moved since the last capture, judged below against the selected range's minimum and
    // ideal baselines.
    val dist     = vm.distFromLastCapture.collectAsState().value

    Column(
        Modifier.fillMaxSize().background(Black)
            .verticalScroll(rememberScrollState())
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        // ── Capteurs ─────────────────────────────────────────────────────────
        Panel("CAPTEURS") {
            // %+ forces a sign on the elevation, so +3.2° and -1.0° line up.
            Readout("AZIMUT / ÉLÉVATION", "%.1f°  /  %+.1f°".format(s.azDeg, s.elvDeg), Gold)
            Readout("GPS", if (s.gpsOk) "FIX ✓  ·  ${s.satellites} SAT" else "PAS DE FIX",
                if (s.gpsOk) GreenOK else RedAlert)
            // Shows the display* position rather than raw fields, the same values the map uses for
            // the observer.
            Readout("LAT / LON", "%.6f  %.6f".format(s.displayLat, s.displayLon))
            Readout("PRÉCISION", "± %.1f m".format(s.displayAccM),
                if (s.displayAccM in 0.1f..10f) GreenOK else OrangeWarn)
            Readout("ALTITUDE", "%.1f m".format(s.altM))
            Readout("PRESSION / BARO", "%.1f hPa  /  %.1f m".format(s.pressHpa, s.baroAltM), Cyan)
            Readout("MOUVEMENT", s.motionClass)
        }

        // ── Portée de la cible ───────────────────────────────────────────────
        Panel("PORTÉE CIBLE") {
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // One equal-width box per TargetRange entry, in declaration order. The box
                // matching the collected range gets the thicker gold border. The tests expect a
                // range change to drop existing captures.
                TargetRange.entries.forEach { r ->
                    val sel = r == range
                    Box(
                        Modifier.weight(1f)
                            .border(if (sel) 2.dp else 1.dp, if (sel) Gold else BorderGold, RoundedCornerShape(3.dp))
                            .background(if (sel) Gold.copy(alpha = 0.12f) else Color.Transparent)
                            .clickable { vm.setRange(r) }
                            .padding(vertical = 8.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        // The range's label is the text the tests click, for example "0 – 100 m".
                        Text(r.label, color = if (sel) Gold else TextMuted, fontSize = 9.sp,
                            fontWeight = if (sel) FontWeight.Black else FontWeight.Normal,
                            fontFamily = FontFamily.Monospace)
                    }
                }
            }
        }

        // ── Capture ──────────────────────────────────────────────────────────
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Button(
                onClick  = vm::capture,
                enabled  = vm.canCapture(),
                modifier = Modifier.weight(1f).height(56.dp),
                shape    = RoundedCornerShape(3.dp),
                colors   = ButtonDefaults.buttonColors(
                    containerColor = GoldFaint, contentColor = Gold,
                    disabledContainerColor = SurfaceCard, disabledContentColor = TextMuted)
            ) {
                Text("◉ CAPTURER", fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                    fontSize = 14.sp, letterSpacing = 3.sp)
            }
            // Distance parcourue depuis la dernière capture, face à la base de la portée
            val dc = when {
                // The branches are checked in order. With no observations yet, any distance is
                // green. Otherwise the distance is red below the minimum, orange from the minimum
                // up to the ideal, and green at or beyond it.
                obs.isEmpty() || dist >= range.idealBaselineM -> GreenOK
                dist >= range.minBaselineM                   -> OrangeWarn
                else                                         -> RedAlert
            }
            Column(Modifier.weight(1f)) {
                Text("DÉPLACEMENT", color = TextMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace)
                Text("%.1f m".format(dist), color = dc, fontSize = 16.sp,
                    fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                // Shows the selected range's thresholds next to the live distance so the colour
                // can be read against them.
                Text("MIN %.0f m · IDÉAL %.0f m".format(range.minBaselineM, range.idealBaselineM),
                    color = TextMuted, fontSize = 8.sp, fontFamily = FontFamily.Monospace)
            }
        }

        // ── Observations ─────────────────────────────────────────────────────
        Panel("OBSERVATIONS (${obs.size})") {
            // Rows carry the observation's own id, not its list position. Removal is by id, so
            // after deleting #2 the rows read #1, #3.
            obs.forEach { o ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Accuracy is rounded to whole metres here, while the sensor panel shows a
                    // decimal.
                    Text("#%d  AZ %.1f°  EL %+.1f°  ± %.0f m".format(o.id, o.azDeg, o.elvDeg, o.accM),
                        color = TextPrimary, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
                        modifier = Modifier.weight(1f))
                    Text("✕", color = RedAlert, fontSize = 14.sp, fontWeight = FontWeight.Black,
                        modifier = Modifier.clickable { vm.removeObs(o.id) }.padding(horizontal = 8.dp))
                }
            }
            // The clear-all control exists only while there is something to clear.
            if (obs.isNotEmpty())
                Text("EFFACER TOUT", color = RedAlert, fontSize = 11.sp, fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace, letterSpacing = 2.sp,
                    modifier = Modifier.border(1.dp, RedAlert.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .clickable { vm.clearAll() }.padding(horizontal = 8.dp, vertical = 5.dp))
        }

        // ── Solution ─────────────────────────────────────────────────────────
        solution?.let { sol ->
            Panel("SOLUTION CIBLE") {
                Text(sol.mgrs, color = GreenOK, fontSize = 20.sp, fontWeight = FontWeight.Black,
                    fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                Readout("LAT / LON", "%.6f  %.6f".format(sol.coord.lat, sol.coord.lon))
                Readout("ALTITUDE", "%.1f m".format(sol.coord.altM))
                Readout("DISTANCE", "%.0f m".format(sol.distM), Gold)
                Readout("PRÉCISION", "± %.1f m".format(sol.accuracyM))
                // %% prints a literal percent sign, so 0.73 reads "73 %". A confidence of 0.5 or
                // more turns it green.
                Readout("CONFIANCE", "%.0f %%".format(sol.confidence * 100),
                    if (sol.confidence >= 0.5f) GreenOK else OrangeWarn)
                Readout("MÉTHODE", sol.method, Cyan)
                // The spread is the widest pairwise bearing difference and the count is how many
                // observations fed the solve.
                Readout("ÉCART / POINTS", "%.1f°  /  %d".format(sol.spreadDeg, sol.obsCount))
                Readout("BASE", "%.1f m".format(sol.baselineM))
            }
        }
    }
}

// ── Carte et ligne de lecture ────────────────────────────────────────────────
@Composable
private fun Panel(title: String, content: @Composable ColumnScope.() -> Unit) {
    // A gold-bordered card, with the title above caller content spaced 6 dp apart.
    Column(
        Modifier.fillMaxWidth()
            .border(2.dp, BorderGold, RoundedCornerShape(3.dp))
            .background(SurfaceCard)
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        Text(title, color = TextMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
        content()
    }
}

@Composable
private fun Readout(label: String, value: String, color: Color = TextPrimary) {
    // SpaceBetween pins the label to the left edge and the value to the right.
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
        Text(label, color = TextMuted, fontSize = 10.sp, fontFamily = FontFamily.Monospace)
        Text(value, color = color, fontSize = 12.sp, fontWeight = FontWeight.Bold, fontFamily = FontFamily.Monospace)
    }
}
