/*
 * Builds the app's single main screen: a header with logo, a status badge and a quit button, then
 * the active tab's content, then a two-tab bar. It reads three state flows from PolarViewModel
 * (tab index, observation list and solution) and recomposes whenever any of them changes. The tab
 * index drives both the content switch and the tab bar highlighting. Tab clicks go back through
 * vm.setTab, and quitting is delegated to the caller through onQuit.
 */
package com.teldefen.polar.ui.screens

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.teldefen.polar.R
import com.teldefen.polar.ui.theme.Black
import com.teldefen.polar.ui.theme.BorderGold
import com.teldefen.polar.ui.theme.Gold
import com.teldefen.polar.ui.theme.GoldDim
import com.teldefen.polar.ui.theme.GreenOK
import com.teldefen.polar.ui.theme.OrangeWarn
import com.teldefen.polar.ui.theme.RedAlert
import com.teldefen.polar.ui.theme.SurfaceAlt
import com.teldefen.polar.ui.theme.TextMuted
import com.teldefen.polar.viewmodel.PolarViewModel

@Composable
fun MainScreen(vm: PolarViewModel, onQuit: () -> Unit) {
    // Each collectAsState subscribes while MainScreen is in composition, so a new value from the
    // view model triggers recomposition of every part below that reads it.
    val tab         by vm.tab.collectAsState()
    val obs         by vm.observations.collectAsState()
    val solution    by vm.solution.collectAsState()

    // Children are stacked as header, weighted content box, then tab bar; because the content box
    // takes weight(1f), it absorbs all leftover height and keeps the tab bar pinned to the bottom
    // edge.
    Column(
        Modifier.fillMaxSize().background(Black),
        horizontalAlignment = Alignment.Start
    ) {
        // ── Header ───────────────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth()
                .background(SurfaceAlt)
                .border(2.dp, BorderGold)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Logo + nom
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment     = Alignment.CenterVertically
            ) {
                // A 22dp corner radius on a 44dp square gives a fully circular logo.
                Image(
                    painter = painterResource(R.drawable.mdi_logo),
                    contentDescription = "AAS",
                    modifier = Modifier.size(44.dp).clip(RoundedCornerShape(22.dp)),
                    contentScale = ContentScale.Fit
                )
                Column {
                    Text("FaireMouche", color = Gold, fontSize = 18.sp,
                        fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                        letterSpacing = 3.sp)
                    Text("ACME AERIAL SYSTEMS", color = GoldDim.copy(alpha = 0.7f),
                        fontSize = 7.sp, fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
                }
            }

            // Status + Quitter
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Cases are checked in order, so a solution wins over observations: with 3
                // observations and no solution the badge reads "3 PT" in orange, but once solution
                // is non-null it reads "SOLUTION ✓" in green even though observations remain.
                val (st, sc) = when {
                    solution != null         -> "SOLUTION ✓" to GreenOK
                    obs.isNotEmpty()         -> "${obs.size} PT" to OrangeWarn
                    else                     -> "VEILLE" to TextMuted
                }
                // The chosen color is reused at 60% alpha for the border and 10% alpha for the
                // fill, so all three status styles follow from the single value picked above.
                Box(
                    modifier = Modifier
                        .border(2.dp, sc.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .background(sc.copy(alpha = 0.1f))
                        .padding(horizontal = 8.dp, vertical = 5.dp)
                ) {
                    Text(st, color = sc, fontSize = 11.sp, fontWeight = FontWeight.Black,
                        fontFamily = FontFamily.Monospace, letterSpacing = 1.sp)
                }

                // Bouton QUITTER
                Box(
                    modifier = Modifier
                        .border(2.dp, RedAlert.copy(alpha = 0.6f), RoundedCornerShape(2.dp))
                        .background(RedAlert.copy(alpha = 0.08f))
                        .clickable { onQuit() }
                        .padding(horizontal = 8.dp, vertical = 5.dp)
                ) {
                    // The enclosing box calls onQuit; its clickable is applied before padding, so
                    // the padded area around this label is part of the touch target.
                    Text("■ QUITTER", color = RedAlert, fontSize = 10.sp,
                        fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace,
                        letterSpacing = 1.sp)
                }
            }
        }

        // ── Contenu de l'onglet actif ────────────────────────────────────────
        Box(Modifier.weight(1f)) {
            // Only indices 0 and 1 have screens here; any other tab value leaves this weighted
            // area empty.
            when (tab) {
                0 -> AcquisitionScreen(vm)
                1 -> MapScreen(vm)
            }
        }

        // ── Barre d'onglets ──────────────────────────────────────────────────
        Row(
            Modifier.fillMaxWidth()
                .background(SurfaceAlt)
                .border(2.dp, BorderGold)
                .padding(horizontal = 10.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Each index here must match a branch of the content switch above, since the same
            // value is passed to vm.setTab on click.
            listOf(
                Triple(0, "ACQUISITION",  Gold),
                Triple(1, "CARTE TACTIQUE",   GreenOK),
            ).forEach { (idx, label, activeColor) ->
                val sel  = tab == idx
                // The text color fades over 200 ms between the active color and the muted color;
                // the per-index label keeps the two tabs' animations distinct.
                val tc by animateColorAsState(if (sel) activeColor else TextMuted, tween(200), label = "tc$idx")
                val bg by animateColorAsState(
                    if (sel) activeColor.copy(alpha = 0.12f) else Color.Transparent,
                    tween(200), label = "bg$idx")
                // Unlike text and background, the border color and width (2dp selected, 1dp
                // otherwise) switch instantly with no animation.
                val border = if (sel) activeColor.copy(alpha = 0.7f) else BorderGold

                // Equal weight splits the bar's width evenly between the two tabs.
                Box(
                    modifier = Modifier.weight(1f)
                        .background(bg, RoundedCornerShape(3.dp))
                        .border(if (sel) 2.dp else 1.dp, border, RoundedCornerShape(3.dp))
                        .clickable { vm.setTab(idx) }
                        .padding(vertical = 14.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(label, color = tc, fontSize = 12.sp,
                            fontWeight = if (sel) FontWeight.Black else FontWeight.Normal,
                            fontFamily = FontFamily.Monospace, letterSpacing = 2.sp)
                        // The badge appears regardless of which tab is selected: with 5
                        // observations the acquisition tab shows "5", and the map tab shows a
                        // check once a solution exists.
                        val badge = when {
                            idx == 0 && obs.isNotEmpty() -> "${obs.size}"
                            idx == 1 && solution != null -> "✓"
                            else -> null
                        }
                        // When badge is null, the label is the only child of the row.
                        if (badge != null) {
                            Box(
                                modifier = Modifier
                                    .background(activeColor.copy(alpha = 0.22f), RoundedCornerShape(3.dp))
                                    .padding(horizontal = 6.dp, vertical = 2.dp)
                            ) {
                                // The badge always uses the tab's active color, so it stays
                                // colored even while its tab is unselected and its label is muted.
                                Text(badge, color = activeColor, fontSize = 10.sp,
                                    fontWeight = FontWeight.Black, fontFamily = FontFamily.Monospace)
                            }
                        }
                    }
                }
            }
        }
    }
}
