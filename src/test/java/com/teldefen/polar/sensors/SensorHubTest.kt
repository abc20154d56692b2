/*
 * Drives SensorHub on Robolectric through the Feed helper, which pushes sensor events and location
 * fixes, and checks the published state after each one. The tests cover compass averaging across
 * north and the sign of elevation, and the accelerometer-magnetometer compass being ignored once a
 * rotation vector has arrived. They also cover barometric altitude, the motion class from residual
 * acceleration, and the filtering of fixes and their fusion with the barometer.
 */
package com.teldefen.polar.sensors

import android.hardware.Sensor
import android.location.LocationManager

import androidx.test.ext.junit.runners.AndroidJUnit4

import com.teldefen.polar.Feed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

import kotlin.math.min

@RunWith(AndroidJUnit4::class)
class SensorHubTest {

    private val feed = Feed()
    private lateinit var hub: SensorHub
    /**
     * Reads hub.state.value anew on each access, so every assertion sees the state after the
     * latest event.
     */
    private val state get() = hub.state.value

    /**
     * The Feed setup runs before the hub is built and started, so the hub starts with the four
     * sensor types already in place.
     */
    @Before fun startHub() {
        feed.grant()
        feed.addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_PRESSURE)
        hub = SensorHub(RuntimeEnvironment.getApplication())
        hub.start()
    }

    @Test fun compassAveragesAcrossNorthAndKeepsElevationSign() {
        feed.compass(359.0, times = 3); feed.compass(1.0, times = 3)
        // Three readings at 359° and three at 1° must average near 0°, not 180°; comparing min(az,
        // 360 − az) accepts a result on either side of north.
        assertEquals(0.0, min(state.azDeg, 360f - state.azDeg).toDouble(), 0.1)
        feed.compass(90.0, elvDeg = 12.0)
        assertEquals(90.0, state.azDeg.toDouble(), 0.1)
        assertEquals(12.0, state.elvDeg.toDouble(), 0.1)
        feed.compass(90.0, elvDeg = -7.0)
        assertEquals(-7.0, state.elvDeg.toDouble(), 0.1)
    }

    @Test fun accelerometerAndMagnetometerDriveTheCompassOnlyUntilARotationVector() {
        // Flat device, horizontal field along +x: the top of the device points west
        repeat(6) { feed.event(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f); feed.event(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f) }
        // Gravity along +z with field (30, 0, −40) leaves a horizontal field along +x, which is
        // expected to read 270° within 1°.
        assertEquals(270.0, state.azDeg.toDouble(), 1.0)
        feed.compass(45.0)
        repeat(6) { feed.event(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f); feed.event(Sensor.TYPE_MAGNETIC_FIELD, 30f, 0f, -40f) }
        // After the rotation-vector reading at 45°, the same accelerometer-magnetometer pairs
        // leave the azimuth at 45°.
        assertEquals(45.0, state.azDeg.toDouble(), 0.1)
    }

    @Test fun pressureGivesBarometricAltitude() {
        feed.event(Sensor.TYPE_PRESSURE, 1013.25f)
        // 1013.25 hPa is the standard sea-level pressure, so it maps to 0 m.
        assertEquals(0.0, state.baroAltM.toDouble(), 0.01)
        feed.event(Sensor.TYPE_PRESSURE, 898.75f)          // standard atmosphere at 1000 m
        assertEquals(1000.0, state.baroAltM.toDouble(), 5.0)
        // The raw pressure is kept alongside the derived altitude.
        assertEquals(898.75f, state.pressHpa)
    }

    @Test fun motionClassFollowsResidualAcceleration() {
        // Levels run in rising amplitude, each fed 40 samples alternating +shake and −shake around
        // 9.81 before its label is checked.
        listOf(0f to "STATIQUE", 0.3f to "VIBRATION", 0.8f to "MARCHE", 2f to "COURSE", 5f to "VEHICULE")
            .forEach { (shake, expected) ->
                repeat(40) { feed.event(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f + if (it % 2 == 0) shake else -shake) }
                assertEquals(expected, state.motionClass)
            }
    }

    @Test fun locationFixesAreFilteredAndFusedWithTheBarometer() {
        feed.fix(100.0, 50.0, accM = 5f, altM = 120.0)
        assertTrue(state.gpsOk)
        assertEquals(Feed.lat(100.0), state.displayLat, 1e-9)
        assertEquals(Feed.lon(50.0), state.gps.lon, 1e-9)
        assertEquals(5f, state.displayAccM); assertEquals(5f, state.gpsAccM)
        // With no pressure reading yet and a 5 m fix, altitude is the GPS value unchanged.
        assertEquals(120.0, state.altM, 1e-9)
        // A degraded fix is dropped while a precise one is held
        feed.fix(400.0, 50.0, accM = 150f)
        assertEquals(Feed.lat(100.0), state.displayLat, 1e-9)
        // Worse than 10 m: altitude fused 35 % GPS, 65 % barometer; gps keeps the raw altitude
        feed.event(Sensor.TYPE_PRESSURE, 898.75f)
        feed.fix(110.0, 50.0, accM = 20f, altM = 900.0)
        // With the barometer near 1000 m, this expects about 0.35 × 900 + 0.65 × 1000 ≈ 965 m.
        assertEquals(900.0 * 0.35 + state.baroAltM * 0.65, state.altM, 0.01)
        assertEquals(900.0, state.gps.altM, 1e-9)
        feed.location.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        feed.idle()
        // Disabling the GPS provider and running feed.idle() must clear gpsOk.
        assertFalse(state.gpsOk)
    }
}
