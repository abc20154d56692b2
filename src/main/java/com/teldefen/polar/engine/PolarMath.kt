/*
 * Turns bearing observations into a located target. Each observation holds a position, azimuth,
 * elevation and accuracy. solve projects the positions onto a local east/north metric plane around
 * their mean and finds the point with the least summed squared perpendicular distance to every
 * bearing line. It rejects near-parallel, behind-observer and out-of-range answers, then derives
 * altitude, an accuracy estimate and a 0–1 confidence. distBetween gives the great-circle
 * distances used for the range check and the baseline.
 */
package com.teldefen.polar.engine

import mil.nga.mgrs.MGRS

import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object PolarMath {

    /**
     * Mean Earth radius in metres, shared by the haversine and the local plane scale.
     */
    private const val EARTH_R = 6_371_008.8
    // Two bearing lines closer than this angle give no usable intersection.
    private const val MIN_CROSS_DEG = 2.0

    // ── Distance grand cercle (haversine) ──────────────────────────────────
    fun distBetween(a: GpsCoord, b: GpsCoord): Double {
        val dLat = Math.toRadians(b.lat - a.lat)
        val dLon = Math.toRadians(b.lon - a.lon)
        val h = sin(dLat / 2).let { it * it } +
                cos(Math.toRadians(a.lat)) * cos(Math.toRadians(b.lat)) * sin(dLon / 2).let { it * it }
        // min(1.0, h) keeps asin inside its domain when rounding pushes h just past 1 for
        // near-antipodal points.
        return 2 * EARTH_R * asin(sqrt(min(1.0, h)))
    }

    // ── Triangulation (moindres carrés des droites de relèvement) ─────────
    fun solve(obs: List<ObsPoint>, range: TargetRange): Solution? {
        // Fewer points than the range demands gives no solution rather than a weak one.
        if (obs.size < range.minPoints) return null
        // Plan métrique local (x est, y nord) autour du barycentre des observations
        val lat0 = obs.map { it.pos.lat }.average()
        val lon0 = obs.map { it.pos.lon }.average()
        val mLat = Math.toRadians(1.0) * EARTH_R
        // An east–west degree shrinks with cos(latitude). At 48° a degree of longitude is about
        // 0.67 of a degree of latitude. This flat projection only holds over short spans.
        val mLon = mLat * cos(Math.toRadians(lat0))
        val px = obs.map { (it.pos.lon - lon0) * mLon }
        val py = obs.map { (it.pos.lat - lat0) * mLat }
        // The azimuth is clockwise from north, so with x east and y north the unit direction is
        // (sin az, cos az). For example, 90° gives (1, 0).
        val dx = obs.map { sin(Math.toRadians(it.azDeg.toDouble())) }
        val dy = obs.map { cos(Math.toRadians(it.azDeg.toDouble())) }

        // Σ (I − d dᵀ) · T = Σ (I − d dᵀ) · p
        var a11 = 0.0; var a12 = 0.0; var a22 = 0.0; var b1 = 0.0; var b2 = 0.0
        for (i in obs.indices) {
            // I − d dᵀ projects onto the line's normal. Summing these gives the normal equations
            // whose solution minimises the squared perpendicular distances.
            val m11 = 1 - dx[i] * dx[i]; val m12 = -dx[i] * dy[i]; val m22 = 1 - dy[i] * dy[i]
            a11 += m11; a12 += m12; a22 += m22
            b1 += m11 * px[i] + m12 * py[i]; b2 += m12 * px[i] + m22 * py[i]
        }
        // det = Σ sin²(angle between each pair of lines): near zero when all are near-parallel
        val det = a11 * a22 - a12 * a12
        if (det < sin(Math.toRadians(MIN_CROSS_DEG)).let { it * it }) return null
        // Cramer's rule on the 2×2 system; det is already known to be positive here.
        val tx = (a22 * b1 - a12 * b2) / det
        val ty = (a11 * b2 - a12 * b1) / det

        // The target must lie ahead of every observer along its bearing
        if (obs.indices.any { (tx - px[it]) * dx[it] + (ty - py[it]) * dy[it] <= 0.0 }) return null

        val coord2d = GpsCoord(lat0 + ty / mLat, lon0 + tx / mLon)
        // The reported distance is measured from the most recent observation, so it also follows
        // the order of the list.
        val distM = distBetween(obs.last().pos, coord2d)
        if (distM > range.maxTargetM) return null

        // Altitude: each observer's altitude plus horizontal distance × tan(elevation)
        val altM = obs.indices.map {
            // Uses each observer's own horizontal distance to the solved point. For example, 300 m
            // at +2° adds about 10.5 m to that observer's altitude, and the results are averaged.
            obs[it].pos.altM + hypot(tx - px[it], ty - py[it]) * tan(Math.toRadians(obs[it].elvDeg.toDouble()))
        }.average()
        val coord = coord2d.copy(altM = altM)

        val rms = sqrt(obs.indices.map {
            // The cross product of the offset with the unit direction is the signed perpendicular
            // miss distance of the solution from line i.
            val r = (tx - px[it]) * dy[it] - (ty - py[it]) * dx[it]
            r * r
        }.average())
        val meanAcc = obs.map { it.accM.toDouble() }.average()
        // The line misfit and the mean GPS accuracy are combined in quadrature, so neither alone
        // can hide the other.
        val accuracyM = sqrt(rms * rms + meanAcc * meanAcc)

        var spreadDeg = 0.0
        var baselineM = 0.0
        for (i in obs.indices) for (j in i + 1 until obs.size) {
            // The azimuths are floats, so the difference is folded to 0–180°. For example, 350°
            // and 10° give min(340, 20) = 20.
            val d = abs(obs[i].azDeg - obs[j].azDeg).toDouble() % 360.0
            spreadDeg = max(spreadDeg, min(d, 360.0 - d))
            baselineM = max(baselineM, distBetween(obs[i].pos, obs[j].pos))
        }
        // Opposite bearings are parallel lines, so the spread is folded again to 0–90°. A spread
        // of 170° becomes a crossing of 10°.
        val crossDeg = min(spreadDeg, 180.0 - spreadDeg)
        // There are three factors: crossing angle, baseline against the range's ideal (capped at
        // 1), and misfit against accuracy. A 90° crossing at the ideal baseline with zero misfit
        // gives 1.
        val confidence = sin(Math.toRadians(crossDeg)) *
                min(1.0, baselineM / range.idealBaselineM) /
                (1.0 + rms / max(meanAcc, 1.0))

        return Solution(
            coord      = coord,
            mgrs       = MGRS.from(coord.lon, coord.lat).coordinate(),
            distM      = distM,
            accuracyM  = accuracyM,
            confidence = confidence.toFloat().coerceIn(0f, 1f),
            method     = if (obs.size == 2) "INTERSECTION 2 RELÈVEMENTS"
                         else "MOINDRES CARRÉS SUR ${obs.size}",
            spreadDeg  = spreadDeg,
            obsCount   = obs.size,
            baselineM  = baselineM
        )
    }
}
