/*
 * Immutable snapshot that SensorHub publishes; each callback replaces it with a copy that changes
 * only its own fields, and the defaults stand until a first reading arrives.
 */
package com.teldefen.polar.sensors

import com.teldefen.polar.engine.GpsCoord

data class SensorState(
    val gps: GpsCoord = GpsCoord(0.0, 0.0),
    val gpsAccM: Float = 0f,
    val gpsOk: Boolean = false,
    val satellites: Int = 0,
    val speedMs: Float = 0f,
    // Position affichée
    val displayLat: Double = 0.0,
    val displayLon: Double = 0.0,
    val displayAccM: Float = 0f,
    val altM: Double = 0.0,
    // Boussole
    val azDeg: Float = 0f,
    val elvDeg: Float = 0f,
    // Baro
    val pressHpa: Float = 0f,
    val baroAltM: Float = 0f,
    // Motion
    val motionClass: String = "STATIQUE"
)
