/*
 * Holds a geographic position: latitude, longitude and an altitude that defaults to zero.
 */
package com.teldefen.polar.engine

data class GpsCoord(
    val lat  : Double,
    val lon  : Double,
    val altM : Double = 0.0
)
