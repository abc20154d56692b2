/*
 * Bundles a computed position with its grid string, distance, accuracy, confidence, method label,
 * spread, observation count and baseline.
 */
package com.teldefen.polar.engine

data class Solution(
    val coord      : GpsCoord,
    val mgrs       : String,
    val distM      : Double,
    val accuracyM  : Double,
    val confidence : Float,
    val method     : String,
    val spreadDeg  : Double,
    val obsCount   : Int,
    val baselineM  : Double
)
