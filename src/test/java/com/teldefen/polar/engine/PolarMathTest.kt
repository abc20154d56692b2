/*
 * Checks PolarMath against hand-built geometry: observations are placed at known north/east
 * offsets from a fixed target and aimed exactly at it, so a correct solve must return the target
 * itself. Distances are checked against known values, and the solution's derived figures against
 * values recomputed from the same observations. Null is expected for too few observations, ranges
 * outside the TargetRange, crossings behind the observers and near-parallel bearings.
 */
package com.teldefen.polar.engine

import mil.nga.mgrs.MGRS

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

import kotlin.math.atan2
import kotlin.math.cos

class PolarMathTest {

    /**
     * Every test observation is aimed at this point; its 150 m altitude puts it 50 m above each
     * observer.
     */
    private val target = GpsCoord(48.0, 2.0, 150.0)

    // An observation at (northM, eastM) from the target, 100 m high, aimed at it.
    private fun obsOf(id: Int, northM: Double, eastM: Double): ObsPoint {
        // Offsets become degrees at 111 195.08 m per degree, and longitude is also divided by
        // cos(lat) because meridians converge.
        val pos = GpsCoord(target.lat + northM / 111_195.08,
            target.lon + eastM / (111_195.08 * cos(Math.toRadians(target.lat))), 100.0)
        // atan2 of the negated offsets gives the bearing from observer toward target, clockwise
        // from north, folded into 0..360; for (-300, -100) it is about 18.4°.
        val az = Math.toDegrees(atan2(-eastM, -northM)).let { if (it < 0) it + 360 else it }
        // Elevation comes from the 50 m height difference over the horizontal distance, so it is
        // positive for every observer here.
        val elv = Math.toDegrees(atan2(target.altM - pos.altM, PolarMath.distBetween(pos, target)))
        return ObsPoint(id, pos, az.toFloat(), elv.toFloat(), 0L, 3f)
    }

    @Test fun distBetweenMatchesKnownDistances() {
        // One degree of latitude on the mean Earth radius, then Paris – London (about 343.5 km)
        assertEquals(111_195.0, PolarMath.distBetween(GpsCoord(45.0, 7.0), GpsCoord(46.0, 7.0)), 1.0)
        assertEquals(343_500.0, PolarMath.distBetween(GpsCoord(48.8566, 2.3522), GpsCoord(51.5074, -0.1278)), 1_000.0)
    }

    @Test fun bearingsFromAKnownTargetGiveItBack() {
        val obs = listOf(obsOf(1, -300.0, -100.0), obsOf(2, -280.0, 40.0), obsOf(3, -250.0, 180.0))
        val sol = PolarMath.solve(obs, TargetRange.MEDIUM)!!
        assertEquals(0.0, PolarMath.distBetween(sol.coord, target), 3.0)
        assertEquals(target.altM, sol.coord.altM, 3.0)
        val fromMgrs = MGRS.parse(sol.mgrs).toPoint()
        assertEquals(0.0, PolarMath.distBetween(GpsCoord(fromMgrs.latitude, fromMgrs.longitude), target), 3.0)
        assertEquals(PolarMath.distBetween(obs[2].pos, target), sol.distM, 3.0)
        assertEquals(PolarMath.distBetween(obs[0].pos, obs[2].pos), sol.baselineM, 0.5)
        // The bearings wrap across north: about 18.4° for the first observer and about 324.2° for
        // the last, so the spread is 18.4 + 360 − 324.2 ≈ 54.2°.
        assertEquals((obs[0].azDeg + 360 - obs[2].azDeg).toDouble(), sol.spreadDeg, 0.01)
        assertEquals(3, sol.obsCount)
        assertTrue(sol.confidence in 0.5f..1f && sol.accuracyM in 3.0..6.0)
    }

    @Test fun noSolutionForTooFewParallelBehindOrOutOfRange() {
        val far = listOf(obsOf(1, -300.0, -100.0), obsOf(2, -280.0, 40.0), obsOf(3, -250.0, 180.0))
        assertNull(PolarMath.solve(far.take(2), TargetRange.MEDIUM))     // MEDIUM needs 3
        assertNull(PolarMath.solve(far, TargetRange.CLOSE))              // about 300 m > 100 m
        // Both near observers are about 58–63 m from the target, inside the CLOSE range that
        // rejected the ~300 m set above.
        val near = listOf(obsOf(1, -60.0, -20.0), obsOf(2, -50.0, 30.0))
        assertNotNull(PolarMath.solve(near, TargetRange.CLOSE))
        // Same lines aimed away from the target: they cross behind both observers
        assertNull(PolarMath.solve(near.map { it.copy(azDeg = (it.azDeg + 180) % 360) }, TargetRange.CLOSE))
        // Both aimed due north from 50 m apart: parallel bearings
        assertNull(PolarMath.solve(near.map { it.copy(azDeg = 0.5f * it.id) }, TargetRange.CLOSE))
    }
}
