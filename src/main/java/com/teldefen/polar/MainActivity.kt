/*
 * Hosts the app's single Compose tree and gates it on location permission. A view model flag picks
 * between the splash and the main screen. The splash's start action asks for fine and coarse
 * location. Only when every requested permission comes back granted does the activity tell the
 * view model, which turns that flag on.
 */
package com.teldefen.polar

import android.Manifest
import android.os.Bundle

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue

import com.teldefen.polar.ui.screens.MainScreen
import com.teldefen.polar.ui.screens.SplashScreen
import com.teldefen.polar.ui.theme.PolarTheme
import com.teldefen.polar.viewmodel.PolarViewModel

class MainActivity : ComponentActivity() {

    /**
     * Scoped to this activity through viewModels(), so the same instance outlives configuration
     * changes and is the one the tests fetch from the activity.
     */
    private val vm: PolarViewModel by viewModels()

    // Refused: nothing happens and the splash stays.
    private val askLocation = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { result -> if (result.values.all { it }) vm.onPermissionsGranted() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PolarTheme {
                // collectAsState makes this block recompose whenever the view model flips the
                // flag, swapping screens with no navigation code.
                val granted by vm.permissionsGranted.collectAsState()
                if (granted) MainScreen(vm, onQuit = vm::onQuit)
                else SplashScreen(onStart = {
                    askLocation.launch(arrayOf(
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION))
                })
            }
        }
    }
}
