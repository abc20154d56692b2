/*
 * Turns live sensor readings into a list of observation points and a solution for the selected
 * target range, and keeps a GPS trail of where the device has been. Nothing is collected until
 * onPermissionsGranted starts the hub and launches a collector on the sensor flow. That collector
 * appends trail points and updates the distance from the last observation. canCapture and capture
 * read that distance to enforce the range's minimum baseline. Each capture or removal reruns
 * PolarMath.solve on the new list; changing the range, clearAll and onQuit reset the captured
 * state.
 */
package com.teldefen.polar.viewmodel

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.teldefen.polar.engine.GpsCoord
import com.teldefen.polar.engine.ObsPoint
import com.teldefen.polar.engine.PolarMath
import com.teldefen.polar.engine.Solution
import com.teldefen.polar.engine.TargetRange
import com.teldefen.polar.sensors.SensorHub
import com.teldefen.polar.sensors.SensorState

import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class PolarViewModel(application: Application) : AndroidViewModel(application) {

    val hub = SensorHub(application)

    /**
     * Eager sharing keeps sensor.value current even when no UI is collecting, which canCapture and
     * capture rely on.
     */
    val sensor: StateFlow<SensorState> = hub.state
        .stateIn(viewModelScope, SharingStarted.Eagerly, SensorState())

    // ── Capture State ──────────────────────────────────────────────────────
    private val _obs = MutableStateFlow<List<ObsPoint>>(emptyList())
    val observations: StateFlow<List<ObsPoint>> = _obs

    private val _solution = MutableStateFlow<Solution?>(null)
    val solution: StateFlow<Solution?> = _solution

    private val _granted = MutableStateFlow(false)
    val permissionsGranted: StateFlow<Boolean> = _granted

    private val _tab = MutableStateFlow(0)
    val tab: StateFlow<Int> = _tab

    private val _range = MutableStateFlow(TargetRange.MEDIUM)
    val targetRange: StateFlow<TargetRange> = _range

    // Live distance from last captured position
    private val _distFromLast = MutableStateFlow(0.0)
    val distFromLastCapture: StateFlow<Double> = _distFromLast

    // GPS Trail
    private val _trail = MutableStateFlow<List<Pair<Double,Double>>>(emptyList())  // lat,lon pairs
    val trail: StateFlow<List<Pair<Double,Double>>> = _trail
    /**
     * Zero marks "no previous trail point"; clearTrail and onQuit reset both fields to it.
     */
    private var lastTrailLat = 0.0
    private var lastTrailLon = 0.0
    private val MIN_TRAIL_M = 2.0
    private var trailJob: Job? = null

    // ── Init ───────────────────────────────────────────────────────────────
    fun onPermissionsGranted() {
        _granted.value = true
        hub.start()
        // Subscribe to position updates and build trail; a grant after quitting replaces the
        // previous collector.
        trailJob?.cancel()
        trailJob = viewModelScope.launch {
            sensor.collect { s ->
                if (!s.gpsOk || s.displayLat == 0.0) return@collect
                // With no previous point, 999 m is well over MIN_TRAIL_M, so the first valid fix
                // always starts the trail.
                val d = if (lastTrailLat==0.0) 999.0
                        else PolarMath.distBetween(GpsCoord(lastTrailLat,lastTrailLon),GpsCoord(s.displayLat,s.displayLon))
                if (d >= MIN_TRAIL_M) {
                    // Only the 500 newest points are kept, so appending a 501st drops the oldest.
                    _trail.value = (_trail.value + Pair(s.displayLat, s.displayLon)).takeLast(500)
                    lastTrailLat = s.displayLat; lastTrailLon = s.displayLon
                }
                // Update distance from last capture
                val last = _obs.value.lastOrNull()
                // Measured from the last observation's position, not from the last trail point;
                // zero when nothing has been captured.
                _distFromLast.value = if (last != null)
                    PolarMath.distBetween(last.pos, GpsCoord(s.displayLat, s.displayLon))
                else 0.0
            }
        }
    }

    fun setTab(t: Int) { _tab.value = t }

    fun setRange(r: TargetRange) {
        _range.value = r
        // Changing the range discards every observation and the current solution.
        clearAll()
    }

    // ── Capture readiness ──────────────────────────────────────────────────
    fun canCapture(): Boolean {
        val s = sensor.value
        val gpsReady = s.gpsOk
        val dist = if (_obs.value.isEmpty()) 0.0 else _distFromLast.value
        // The first capture needs only GPS; later ones need the walked distance to reach the
        // range's minBaselineM. For example, 30 m passes only if minBaselineM is 30 or less.
        val baselineReady = _obs.value.isEmpty() || dist >= _range.value.minBaselineM
        return gpsReady && baselineReady
    }

    // ── Capture ────────────────────────────────────────────────────────────
    fun capture() {
        val s = sensor.value
        if (!s.gpsOk) return
        if (_obs.value.isNotEmpty() && !canCapture()) return
        // The id is one more than the highest existing id, so ids 1 and 3 give 4 and are never
        // reused after a removal.
        val pt = ObsPoint(
            id      = (_obs.value.maxOfOrNull { it.id } ?: 0) + 1,
            pos     = GpsCoord(s.displayLat, s.displayLon, s.altM),
            azDeg   = s.azDeg,
            elvDeg  = s.elvDeg,
            ts      = System.currentTimeMillis(),
            accM    = s.displayAccM
        )
        val newList = _obs.value + pt
        _obs.value = newList
        // Reset until the collector's next emission measures from the new point.
        _distFromLast.value = 0.0
        viewModelScope.launch {
            // The range is read when the coroutine runs, not when capture was called.
            _solution.value = PolarMath.solve(newList, _range.value)
        }
    }

    fun removeObs(id: Int) {
        val newList = _obs.value.filter { it.id != id }
        _obs.value = newList
        viewModelScope.launch {
            // Removing the last observation still calls solve, with an empty list.
            _solution.value = PolarMath.solve(newList, _range.value)
        }
    }

    fun clearAll() {
        _obs.value = emptyList()
        _solution.value = null
        _distFromLast.value = 0.0
    }

    fun clearTrail() {
        _trail.value = emptyList()
        // The next valid fix then starts a fresh trail immediately.
        lastTrailLat = 0.0; lastTrailLon = 0.0
    }

    // ── Lifecycle ──────────────────────────────────────────────────────────
    fun onQuit() {
        // Stops sensors and resets capture, trail, tab and permission state, but keeps the
        // selected target range.
        hub.stop()
        _obs.value = emptyList()
        _solution.value = null
        _trail.value = emptyList()
        lastTrailLat = 0.0; lastTrailLon = 0.0
        _tab.value = 0
        _granted.value = false
        _distFromLast.value = 0.0
    }

    override fun onCleared() {
        super.onCleared()
        hub.stop()
    }
}
