package com.teldefen.polar.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// ── Palette principale ───────────────

// Fonds — noir pur
val Black        = Color(0xFF000000)   // fond principal noir
/**
 * Surfaces step up in lightness from Black so stacked cards stay distinguishable on the pure black
 * background.
 */
val Surface      = Color(0xFF0D0D0D)   // surfaces cartes
val SurfaceAlt   = Color(0xFF171717)   // surfaces secondaires
val SurfaceCard  = Color(0xFF1F1F1F)   // cartes
/**
 * Borders are dark gold tints rather than grey, so edges keep the gold accent.
 */
val Border       = Color(0xFF3A2E00)   // bordures subtiles
val BorderGold   = Color(0xFF6A5200)   // bordures dorées légères

// Accent principal
val Gold         = Color(0xFFFFD000)   // dorado accent
val GoldBright   = Color(0xFFFFE840)   // dorado brillant
val GoldDim      = Color(0xFFBB9500)   // dorado sombre
val GoldFaint    = Color(0xFF1E1500)   // dorado muy sombre
val GoldText     = Color(0xFFFFE000)   // texte labels principaux
val GreenOK      = Color(0xFF00FF44)   // verde
val GreenTrail   = Color(0xFF00FF66)   // verde trayectoria
val RedAlert     = Color(0xFFFF2200)   // rojo
val OrangeWarn   = Color(0xFFFF9900)   // naranja
val Cyan         = Color(0xFF00EEFF)   // cyan
val White        = Color(0xFFFFFFFF)

// Textes et grille
val TextPrimary   = White                // texte blanc principal
val TextSecondary = Color(0xFFDDDDDD)  // gris clair
val TextMuted     = Color(0xFF888888)   // gris apagado terciario
/**
 * Grid colors are dim greens so grid lines and labels sit behind the brighter GreenTrail path.
 */
val GridLine      = Color(0xFF1A3A1A)
val GridLabel     = Color(0xFF2E6A2E)

/**
 * Built once at file level and shared by every PolarTheme call; roles left unset, such as
 * onTertiary or onError, fall back to the darkColorScheme defaults.
 */
private val Colors: ColorScheme = darkColorScheme(
    primary          = Gold,
    onPrimary        = Black,
    secondary        = GreenOK,
    onSecondary      = Black,
    tertiary         = Cyan,
    background       = Black,
    onBackground     = TextPrimary,
    surface          = Surface,
    onSurface        = TextPrimary,
    error            = RedAlert
)

/**
 * Only the color scheme is overridden here; typography and shapes stay the MaterialTheme defaults.
 */
@Composable
fun PolarTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = Colors,
        content = content
    )
}
