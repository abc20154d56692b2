/*
 * Records one sighting: the observer's position, azimuth and elevation angles, a timestamp and an
 * accuracy figure.
 */
package com.teldefen.polar.engine

data class ObsPoint(
    val id     : Int,
    val pos    : GpsCoord,
    val azDeg  : Float,
    val elvDeg : Float,
    val ts     : Long,
    val accM   : Float
)
