/*
 * Robolectric UI tests drive MainActivity through its Compose tree, with Feed injecting compass
 * readings and GPS fixes at chosen offsets. They cover starting and quitting with sensor-listener
 * registration, a refused permission, a full capture run to a solution with removal and clearing,
 * and a native-graphics pixel check of the map centre.
 */
package com.teldefen.polar

import android.content.pm.PackageManager
import android.hardware.Sensor

import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4

import com.teldefen.polar.engine.GpsCoord
import com.teldefen.polar.engine.PolarMath
import com.teldefen.polar.viewmodel.PolarViewModel

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

import kotlin.math.atan2

@RunWith(AndroidJUnit4::class)
class MainActivityTest {

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The provider returns the instance the activity already created, so assertions read the live
     * state.
     */
    private val vm get() = ViewModelProvider(rule.activity)[PolarViewModel::class.java]
    /**
     * Lazy so the activity exists before the view model, and hence its application, is fetched.
     */
    private val feed by lazy { Feed(vm.getApplication()) }

    private fun click(text: String) {
        // Nodes outside a scroll container throw on performScrollTo. That failure is swallowed and
        // the click still happens.
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
        rule.waitForIdle()
    }
    private fun shown(text: String) = rule.onNodeWithText(text).assertExists()

    private fun start(grant: Boolean = true) {
        // Sensors must exist before start, or the view model has nothing to register listeners on.
        feed.addSensors(Sensor.TYPE_ROTATION_VECTOR, Sensor.TYPE_ACCELEROMETER)
        if (grant) feed.grant()
        click("DÉMARRER  v2.0")
    }

    // From (northM, eastM), aim at (tN, tE) and capture.
    private fun captureAt(northM: Double, eastM: Double, tN: Double, tE: Double) {
        feed.fix(northM, eastM)
        // atan2(east, north) is the bearing clockwise from north. From (0, 60) to (300, 0) it is
        // −11.3°, shifted to 348.7°.
        feed.compass(Math.toDegrees(atan2(tE - eastM, tN - northM)).let { if (it < 0) it + 360 else it })
        click("◉ CAPTURER")
    }

    @Test fun startShowsMainScreenAndQuitBringsSplashBack() {
        start()
        shown("ACME AERIAL SYSTEMS"); shown("ACQUISITION"); shown("CARTE TACTIQUE"); shown("VEILLE")
        // Starting registers sensor listeners. Quitting must remove them all, which is checked
        // below.
        assertTrue(feed.sensors.listeners.isNotEmpty())
        click("■ QUITTER")
        shown("DÉMARRER  v2.0")
        assertTrue(feed.sensors.listeners.isEmpty())
    }

    @Test fun refusedPermissionKeepsTheSplash() {
        start(grant = false)
        val req = shadowOf(rule.activity).lastRequestedPermission
        // Answers the pending request with a denial for each permission, which the activity
        // ignores.
        rule.activity.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            IntArray(req.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        rule.waitForIdle()
        shown("DÉMARRER  v2.0")
        assertTrue(feed.sensors.listeners.isEmpty())
    }

    @Test fun capturesFromSpotsGiveASolutionThenRemoveAndClear() {
        start()
        // Target 300 m north; MEDIUM range: 3 points, 20 m minimum baseline
        captureAt(0.0, 0.0, 300.0, 0.0)
        shown("1 PT")
        feed.fix(0.0, 12.0)
        // 12 m from the first capture is below the 20 m minimum, so capture stays disabled. 60 m
        // re-enables it.
        rule.onNodeWithText("◉ CAPTURER").assertIsNotEnabled()
        feed.fix(0.0, 60.0)
        rule.onNodeWithText("◉ CAPTURER").assertIsEnabled()
        captureAt(0.0, 60.0, 300.0, 0.0)
        // The third capture meets the medium range's point count, so a solution must now exist.
        captureAt(10.0, 130.0, 300.0, 0.0)
        val sol = vm.solution.value!!
        // The solution must fall within 3 m of the true point 300 m north.
        assertEquals(0.0, PolarMath.distBetween(sol.coord, GpsCoord(Feed.lat(300.0), Feed.lon(0.0))), 3.0)
        shown("SOLUTION ✓"); shown(sol.mgrs)

        // Index 1 is the ✕ on the second row, observation #2.
        rule.onAllNodesWithText("✕")[1].performScrollTo().performClick(); rule.waitForIdle()
        shown("2 PT")
        // After #2 is removed the next capture is #4, not a second #3
        captureAt(10.0, 200.0, 300.0, 0.0)
        assertEquals(listOf(1, 3, 4), vm.observations.value.map { it.id })
        click("EFFACER TOUT")
        shown("VEILLE")
        // Changing the range discards the captures
        captureAt(10.0, 130.0, 300.0, 0.0)
        click("0 – 100 m")
        shown("VEILLE")
    }

    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun mapDrawsTargetAndTrail() {
        start()
        click("0 – 100 m")
        captureAt(0.0, 0.0, 60.0, 10.0)
        captureAt(0.0, 25.0, 60.0, 10.0)
        feed.fix(0.0, 26.0)                              // under 2 m: not a trail point
        click("CARTE TACTIQUE")
        shown("NORD ↑  ·  TRACE 2 PTS")
        // The target is drawn at the canvas centre, so its centre pixel must be the target's
        // colour.
        val centre = rule.onNodeWithTag("carte").fetchSemanticsNode().boundsInWindow.center
        val px = Feed.screenshot(rule.activity).getPixel(centre.x.toInt(), centre.y.toInt())
        assertEquals(0xFFFF2200.toInt(), px)            // RedAlert: the target
        click("EFFACER TRACE")
        shown("NORD ↑  ·  TRACE 0 PTS")
    }
}
