/*
 * Builds the app's scrolling start screen: a logo, a pulsing title, taglines, a bordered card
 * listing three sensors, and a full-width start button. The only moving part is an infinite
 * transition that drives the title's alpha; every other element is static. Control leaves this
 * screen only through onStart, which the button calls, so the caller decides what happens next.
 */
package com.teldefen.polar.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.Image
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.teldefen.polar.R
import com.teldefen.polar.ui.theme.Black
import com.teldefen.polar.ui.theme.BorderGold
import com.teldefen.polar.ui.theme.Cyan
import com.teldefen.polar.ui.theme.Gold
import com.teldefen.polar.ui.theme.GoldDim
import com.teldefen.polar.ui.theme.GoldFaint
import com.teldefen.polar.ui.theme.GreenOK
import com.teldefen.polar.ui.theme.SurfaceCard
import com.teldefen.polar.ui.theme.TextMuted
import com.teldefen.polar.ui.theme.TextSecondary

/**
 * Holds no navigation or business state; the single lambda parameter is the whole contract with
 * the caller.
 */
@Composable
fun SplashScreen(onStart: () -> Unit) {
    // Remembered so the running animation survives recomposition instead of restarting; the labels
    // only name it for inspection tools.
    val infiniteTransition = rememberInfiniteTransition(label = "b")
    // Goes from 0.55 to 1 in 1100 ms, then back in 1100 ms because of RepeatMode.Reverse, so a
    // full pulse lasts 2200 ms; reading it through the delegate recomposes only the code that uses
    // blink.
    val blink by infiniteTransition.animateFloat(
        initialValue = 0.55f, targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1100), RepeatMode.Reverse), label = "bl"
    )

    // Background comes before verticalScroll so the black fills the whole viewport; padding comes
    // after it, so the 28/32 dp inset belongs to the scrolled content and moves with it; scrolling
    // keeps the button reachable on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Black)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 28.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // ── Logo ──────────────────────────────────────────────────────────
        Image(
            painter = painterResource(id = R.drawable.mdi_logo),
            contentDescription = "Acme Aero Works",
            modifier = Modifier
                .size(150.dp)
                .clip(RoundedCornerShape(75.dp)),
            contentScale = ContentScale.Fit
        )

        // Separates the 150 dp round logo (a 75 dp corner radius on 150 dp is a full circle) from
        // the title.
        Spacer(Modifier.height(20.dp))
        // The title is the only element tied to blink, so only it fades between 55% and 100%
        // opacity.
        Text(
            "FaireMouche",
            color = Gold, fontSize = 32.sp, fontWeight = FontWeight.Black,
            fontFamily = FontFamily.Monospace, letterSpacing = 6.sp,
            modifier = Modifier.alpha(blink)
        )
        // Center alignment only shows when the line is wider than the screen and wraps.
        Text(
            "DÉSIGNATEUR DE CIBLE PASSIF",
            color = GoldDim, fontSize = 11.sp, fontFamily = FontFamily.Monospace,
            letterSpacing = 3.sp, textAlign = TextAlign.Center
        )
        // A second tagline in a smaller, muted style under the subtitle.
        Text(
            "TRIANGULATION GPS  ·  100% OFFLINE  ·  MGRS NATO",
            color = TextMuted, fontSize = 9.sp, fontFamily = FontFamily.Monospace,
            letterSpacing = 2.sp, textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(4.dp))
        // Color.copy's first argument is alpha, so this is GoldDim at 80% opacity.
        Text("by ACME AERO WORKS", color = GoldDim.copy(0.8f), fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center)

        // Together with the next spacer this gives a 52 dp gap (32 + 20) above the card.
        Spacer(Modifier.height(32.dp))
        
        // ── Capteurs ──────────────────────────────────────────────────────
        Spacer(Modifier.height(20.dp))
        // The 18 dp padding is applied after the border and background, so it insets the content
        // inside the card rather than outside it.
        Box(
            Modifier
                .fillMaxWidth()
                .border(2.dp, BorderGold, RoundedCornerShape(3.dp))
                .background(SurfaceCard)
                .padding(18.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // spacedBy puts 14 dp between the header and each sensor row, with no extra space at
            // the ends.
            Column(
                verticalArrangement   = Arrangement.spacedBy(14.dp),
                horizontalAlignment   = Alignment.Start
            ) {
                // Header text for the sensor list.
                Text("CAPTEURS UTILISÉS", color = TextMuted, fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace, letterSpacing = 3.sp)
                // Each Triple is destructured as name, description and color; the color tints both
                // the dot and the name, so each row keeps one accent.
                listOf(
                    Triple("GPS PRÉCIS",  "Triangulation passive · position observateur",  Gold),
                    Triple("COMPAS GYRO", "Azimut tilt-compensé · ROTATION_VECTOR",       GreenOK),
                    Triple("BAROMÈTRE",   "Altitude fusionnée GPS + baro",                 Cyan)
                ).forEach { (name, desc, color) ->
                    Row(
                        verticalAlignment    = Alignment.Top,
                        horizontalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // Point coloré
                        Box(
                            Modifier
                                .offset(y = 4.dp)
                                .size(9.dp)
                                .background(color, RoundedCornerShape(5.dp))
                        )
                        // Next to the dot, which is 9 dp wide with a 5 dp radius and so round, and
                        // is shifted down 4 dp to line up with the first text line.
                        Column(
                            verticalArrangement = Arrangement.Top,
                            horizontalAlignment = Alignment.Start
                        ) {
                            // Sensor name in its accent color and heavy weight.
                            Text(name, color = color, fontSize = 12.sp, fontWeight = FontWeight.Black,
                                fontFamily = FontFamily.Monospace)
                            // The description uses a shared secondary color so that only the names
                            // carry the accent.
                            Text(desc, color = TextSecondary, fontSize = 9.sp,
                                fontFamily = FontFamily.Monospace)
                        }
                    }
                }
            }
        }

        Spacer(Modifier.height(28.dp))

        // ── Bouton ────────────────────────────────────────────────────────
        Button(
            onClick  = onStart,
            modifier = Modifier.fillMaxWidth().height(60.dp),
            shape    = RoundedCornerShape(3.dp),
            colors   = ButtonDefaults.buttonColors(
                containerColor = GoldFaint,
                contentColor   = Gold
            )
        ) {
            // The label takes Gold from the button's contentColor because no color is set here.
            Text(
                "DÉMARRER  v2.0",
                fontWeight    = FontWeight.Black,
                fontFamily    = FontFamily.Monospace,
                fontSize      = 14.sp,
                letterSpacing = 3.sp
            )
        }

        // Gap between the button and the footer line.
        Spacer(Modifier.height(12.dp))
        // At 8 sp this is the smallest text on the screen; it is centered in case it wraps on
        // narrow widths.
        Text("100% OFFLINE  ·  AUCUN SERVEUR  ·  AUCUNE DONNÉE ENVOYÉE",
            color = TextMuted, fontSize = 8.sp, fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center)
        // Bottom margin so the footer does not sit on the edge of the scrolled content.
        Spacer(Modifier.height(20.dp))
    }
}
