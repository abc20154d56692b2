package com.teldefen.polar

import android.Manifest
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper

import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

import kotlin.math.cos
import kotlin.math.sin

// Test helper: feeds sensor events and GPS fixes through Robolectric's shadows, to the managers of
// the application that the SensorHub was given. AndroidViewModelFactory keeps the first test's
// application in a static, so UI tests pass the view model's own application.
class Feed(private val app: Context = RuntimeEnvironment.getApplication()) {
    private var tick = 0L
    /**
     * Getters re-read the service on every call, so they always use the application passed in.
     */
    val sensorManager get() = app.getSystemService(SensorManager::class.java)!!
    val sensors get() = shadowOf(sensorManager)
    val location get() = shadowOf(app.getSystemService(LocationManager::class.java))

    /**
     * Permissions are granted on Robolectric's application, whatever app was given.
     */
    fun grant() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    fun addSensors(vararg types: Int) = types.forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }

    fun event(type: Int, vararg values: Float) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
            .setSensor(sensorManager.getDefaultSensor(type)!!).setValues(values).setTimestamp(++tick).build())
        idle()
    }

    // Rotation vector (x, y, z, w) of a device aimed at azDeg and tilted up by elvDeg, sent until
    // the compass average holds only this heading.
    fun compass(azDeg: Double, elvDeg: Double = 0.0, times: Int = 6) {
        // A unit quaternion uses half-angles. The azimuth is negated because it turns clockwise,
        // whereas a positive rotation about z turns counter-clockwise.
        val z = Math.toRadians(-azDeg) / 2; val x = Math.toRadians(elvDeg) / 2
        repeat(times) {
            event(Sensor.TYPE_ROTATION_VECTOR, (cos(z) * sin(x)).toFloat(), (sin(z) * sin(x)).toFloat(),
                (cos(x) * sin(z)).toFloat(), (cos(z) * cos(x)).toFloat())
        }
    }

    // A GPS fix northM / eastM metres from (48.0, 2.0).
    fun fix(northM: Double, eastM: Double, accM: Float = 4f, altM: Double = 0.0) {
        location.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            latitude = lat(northM); longitude = lon(eastM); accuracy = accM; altitude = altM
            // Fixes are 5 s apart on both clocks and share tick with sensor events, so every fix
            // is newer than the last.
            elapsedRealtimeNanos = (++tick) * 5_000_000_000L; time = tick * 5_000L
        })
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    companion object {
        // Metres per degree on a sphere of radius 6 371 008.8 m, the same radius the solver uses.
        private const val M_PER_DEG = 111_195.08
        fun lat(northM: Double) = 48.0 + northM / M_PER_DEG
        fun lon(eastM: Double) = 2.0 + eastM / (M_PER_DEG * cos(Math.toRadians(48.0)))

        // Draws the decor view into a software bitmap so tests can read pixel colours.
        fun screenshot(activity: Activity): Bitmap {
            val view = activity.window.decorView
            return Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        }
    }
}
