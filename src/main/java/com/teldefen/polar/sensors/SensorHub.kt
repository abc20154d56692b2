/*
 * Turns Android motion, magnetic, pressure and location callbacks into a single SensorState flow
 * that readers observe through state. Orientation comes from the rotation-vector sensor once it
 * reports, and otherwise from the smoothed accelerometer and magnetometer pair. Both paths feed
 * the same six-sample circular heading average. Accelerometer samples also drive a 20-sample
 * motion classifier. Pressure gives a barometric altitude that is blended into GPS altitude, and
 * the GNSS callback keeps a satellite count that each location fix reads. start() registers the
 * listeners and stop() removes them, while buffers and filters keep their values across a stop and
 * restart.
 */
package com.teldefen.polar.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager

import com.teldefen.polar.engine.GpsCoord

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

class SensorHub(private val context: Context) {

    private val sm  = context.getSystemService(Context.SENSOR_SERVICE)      as SensorManager
    private val lm  = context.getSystemService(Context.LOCATION_SERVICE)    as LocationManager

    private val _state = MutableStateFlow(SensorState())
    val state: StateFlow<SensorState> = _state

    // ── Buffers de lissage ────────────────────────────────────────────────────
    private val BUF = 6
    /**
     * Sine and cosine of the last BUF headings; averaging these instead of degrees keeps the mean
     * right across north, e.g. 350° and 10° average to 0°, not 180°.
     */
    private val sinBuf  = FloatArray(BUF)
    private val cosBuf  = FloatArray(BUF)
    private var bufIdx  = 0
    // accélération + magnétomètre (fallback pour TYPE_ROTATION_VECTOR)
    private val accelBuf = FloatArray(3)
    private val magBuf   = FloatArray(3)
    private var accelOk = false
    private var magOk   = false
    /**
     * Set only to true here, so after the first rotation-vector event the accelerometer and
     * magnetometer stop producing headings for the rest of this object's life.
     */
    private var useRotVec = false
    // Facteur lissage passe-bas (1=aucun lissage, 0=figé)
    private val LP = 0.18f

    // Détection motion
    private var gravX = 0f; private var gravY = 0f; private var gravZ = 9.81f
    /**
     * Last 20 linear-acceleration magnitudes; slots not yet written stay zero and still count in
     * the average, pulling the first readings toward STATIQUE.
     */
    private val vibBuf = FloatArray(20)
    private var vibIdx = 0

    // Baro
    private var baroAlt = 0f

    // Sats GPS
    private var sats = 0

    // ── LISTENER CAPTEURS ─────────────────────────────────────────────────────
    private val listener = object : SensorEventListener {
        override fun onSensorChanged(event: SensorEvent) {
            when (event.sensor.type) {

                // ── Capteur principal : ROTATION VECTOR (gyro + accel + mag fusionnés)
                Sensor.TYPE_ROTATION_VECTOR -> {
                    useRotVec = true
                    processRotVec(event.values)
                }

                // ── Accéléromètre (brut → lissé)
                Sensor.TYPE_ACCELEROMETER -> {
                    // Exponential low-pass: each sample moves the stored value 18% of the way
                    // toward it, e.g. stored 0 and reading 10 give 1.8.
                    for (i in 0..2) accelBuf[i] += LP * (event.values[i] - accelBuf[i])
                    accelOk = true
                    if (!useRotVec) processAccelMag()
                    processMotion(event.values)
                }

                // ── Magnétomètre (brut → lissé)
                Sensor.TYPE_MAGNETIC_FIELD -> {
                    for (i in 0..2) magBuf[i] += LP * (event.values[i] - magBuf[i])
                    magOk = true
                    if (!useRotVec) processAccelMag()
                }

                // ── Baromètre → altitude barométrique
                Sensor.TYPE_PRESSURE -> {
                    val hPa = event.values[0]
                    // Standard-atmosphere formula with 1013.25 hPa at sea level: 1013.25 hPa gives
                    // 0 m and 900 hPa gives about 989 m.
                    baroAlt = 44330f * (1f - (hPa / 1013.25f).toDouble().pow(0.1903).toFloat())
                    _state.value = _state.value.copy(pressHpa = hPa, baroAltM = baroAlt)
                }
            }
        }
        override fun onAccuracyChanged(s: Sensor, a: Int) { /* ignoré */ }
    }

    // ── Traitement TYPE_ROTATION_VECTOR ──────────────────────────────────────
    private fun processRotVec(v: FloatArray) {
        val rot = FloatArray(9)
        SensorManager.getRotationMatrixFromVector(rot, v)
        val ori = FloatArray(3)
        SensorManager.getOrientation(rot, ori)
        var az  = Math.toDegrees(ori[0].toDouble()).toFloat()
        val elv = -Math.toDegrees(ori[1].toDouble()).toFloat()
        // The azimuth from getOrientation lies in −180..180; shifting negatives gives 0..360, e.g.
        // −90 becomes 270.
        if (az < 0f) az += 360f
        updateCompassBuf(az, elv)
    }

    // ── Traitement fallback accel + mag ──────────────────────────────────────
    private fun processAccelMag() {
        // The matrix is built from both buffers, so a heading needs at least one reading from each
        // sensor; if getRotationMatrix reports failure, nothing is published.
        if (!accelOk || !magOk) return
        val rot = FloatArray(9)
        val inc = FloatArray(9)
        if (!SensorManager.getRotationMatrix(rot, inc, accelBuf, magBuf)) return
        val ori = FloatArray(3)
        SensorManager.getOrientation(rot, ori)
        var az  = Math.toDegrees(ori[0].toDouble()).toFloat()
        val elv = -Math.toDegrees(ori[1].toDouble()).toFloat()
        if (az < 0f) az += 360f
        updateCompassBuf(az, elv)
    }

    // ── Buffer circulaire AZ (moyenne vectorielle sin/cos) ───────────────────
    private fun updateCompassBuf(rawAz: Float, elv: Float) {
        val i = bufIdx % BUF
        sinBuf[i] = sin(Math.toRadians(rawAz.toDouble())).toFloat()
        cosBuf[i] = cos(Math.toRadians(rawAz.toDouble())).toFloat()
        bufIdx++
        val valid = bufIdx.coerceAtMost(BUF)
        var sumSin = 0f; var sumCos = 0f
        for (k in 0 until valid) { sumSin += sinBuf[k]; sumCos += cosBuf[k] }
        // atan2 of the summed components gives the mean direction; the length of the summed vector
        // is ignored.
        var az = Math.toDegrees(atan2(sumSin.toDouble(), sumCos.toDouble())).toFloat()
        if (az < 0f) az += 360f
        _state.value = _state.value.copy(azDeg = az, elvDeg = elv.coerceIn(-90f, 90f))
    }

    // ── Détection motion ──────────────────────────────────────────────────────
    private fun processMotion(v: FloatArray) {
        // Moving average with weight 0.15 on the new sample tracks the slowly changing gravity
        // vector, starting from 9.81 on Z as for a device lying flat.
        gravX = 0.85f * gravX + 0.15f * v[0]
        gravY = 0.85f * gravY + 0.15f * v[1]
        gravZ = 0.85f * gravZ + 0.15f * v[2]
        // Length of what remains after removing gravity, i.e. the linear acceleration in m/s².
        val l = sqrt((v[0]-gravX).pow(2) + (v[1]-gravY).pow(2) + (v[2]-gravZ).pow(2))
        vibBuf[vibIdx % vibBuf.size] = l; vibIdx++
        val avg = vibBuf.average().toFloat()
        // Thresholds are checked from highest down, so an average of 0.3 gives VIBRATION and 2.0
        // gives COURSE.
        val motion = when {
            avg > 4f   -> "VEHICULE"
            avg > 1.5f -> "COURSE"
            avg > 0.5f -> "MARCHE"
            avg > 0.2f -> "VIBRATION"
            else       -> "STATIQUE"
        }
        _state.value = _state.value.copy(motionClass = motion)
    }

    // ── DÉMARRAGE ────────────────────────────────────────────────────────────
    fun start() {
        // Rotation vector en priorité
        sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)?.also {
            // All sensors share one listener that dispatches on sensor type; sensors the device
            // lacks are skipped by the safe call.
            sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME)
        }
        // Accelerometer pour motion detection
        sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)?.also {
            sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME)
        }
        // Magnétomètre pour fallback
        sm.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)?.also {
            sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_GAME)
        }
        // Baromètre
        sm.getDefaultSensor(Sensor.TYPE_PRESSURE)?.also {
            sm.registerListener(listener, it, SensorManager.SENSOR_DELAY_NORMAL)
        }

        // Location calls throw SecurityException without location permission; the catch swallows
        // it, the sensor listeners registered above stay active, and any location step after the
        // failing call is skipped.
        try {
            // GPS fin
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1_000L, 0.5f, locListener)
            // Réseau en complément
            if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
                // The network provider is requested only if it is enabled at start time, every 2 s
                // with no minimum distance, while GPS asks for 1 s and 0.5 m.
                lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 2_000L, 0f, locListener)
            // Compteur satellites
            lm.registerGnssStatusCallback(gnssCallback, null)
        } catch (_: Exception) {}
    }

    private val locListener = object : android.location.LocationListener {
        override fun onLocationChanged(loc: Location) {
            val acc = loc.accuracy
            // displayAccM starts at 0, so the first fix always passes the filter; once a fix with
            // 1–40 m accuracy is shown, fixes worse than 120 m are dropped.
            val cur = _state.value
            // Filtrer les fixes trop dégradés si on a déjà une position précise
            if (cur.displayAccM in 1f..40f && acc > 120f) return
            // Fusion barométrique si précision médiocre
            val alt = if (baroAlt != 0f && acc > 10f)
                // With a barometer reading and accuracy above 10 m, altitude is 35% GPS and 65%
                // barometric, e.g. GPS 120 m and baro 100 m give 107 m; gps keeps the raw GPS
                // altitude.
                loc.altitude * 0.35 + baroAlt * 0.65
            else loc.altitude
            // satellites is the count stored by the latest GNSS status callback, not one tied to
            // this fix; speed falls back to 0 when the fix has none.
            _state.value = cur.copy(
                gps          = GpsCoord(loc.latitude, loc.longitude, loc.altitude),
                gpsAccM      = acc,
                gpsOk        = true,
                satellites   = sats,
                speedMs      = if (loc.hasSpeed()) loc.speed else 0f,
                displayLat   = loc.latitude,
                displayLon   = loc.longitude,
                displayAccM  = acc,
                altM         = alt
            )
        }
        @Deprecated("Deprecated") override fun onStatusChanged(p: String?, s: Int, e: android.os.Bundle?) {}
        override fun onProviderEnabled(p: String)  {}
        // Only gpsOk is cleared; the last position and displayAccM stay, so the accuracy filter
        // still applies.
        override fun onProviderDisabled(p: String) { _state.value = _state.value.copy(gpsOk = false) }
    }

    private val gnssCallback = object : android.location.GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: android.location.GnssStatus) {
            // Counts only the satellites used in the fix, not every visible one.
            sats = (0 until status.satelliteCount).count { status.usedInFix(it) }
        }
    }

    fun stop() {
        // Removes this listener from every sensor it was registered for; buffers, the gravity
        // estimate and useRotVec keep their values for the next start().
        sm.unregisterListener(listener)
        try {
            lm.removeUpdates(locListener)
            lm.unregisterGnssStatusCallback(gnssCallback)
        } catch (_: Exception) {}
    }
}
