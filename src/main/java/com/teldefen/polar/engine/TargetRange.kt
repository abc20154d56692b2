/*
 * Defines four distance bands, each with a label, a minimum and an ideal baseline, an upper
 * distance limit and a minimum point count.
 */
package com.teldefen.polar.engine

enum class TargetRange(
    val label         : String,
    val minBaselineM  : Double,
    val idealBaselineM: Double,
    val maxTargetM    : Double,
    val minPoints     : Int
) {
    /**
     * Each band's upper limit matches its label; for example, MEDIUM covers up to 500 and asks for
     * 3 points.
     */
    CLOSE   ("0 – 100 m",   5.0,   15.0,    100.0, 2),
    MEDIUM  ("100 – 500 m", 20.0,  45.0,    500.0, 3),
    FAR     ("500 – 1000 m",45.0,  75.0,   1000.0, 3),
    EXTREME ("1000 m +",    80.0, 200.0,  10000.0, 4)
}
