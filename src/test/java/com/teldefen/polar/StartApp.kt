package com.teldefen.polar

import android.graphics.Bitmap

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4

import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode

import java.io.File

// Start command of the README (not part of the normal test run): starts MainActivity on
// Robolectric, the Android host here, and writes what it shows to target/start.png.
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    @Test fun run() {
        // Let composition and layout settle first, or the screenshot can catch a blank or
        // half-drawn frame.
        rule.waitForIdle()
        // The path is relative to the working directory the test runs in.
        File("target/start.png").outputStream().use {
            Feed.screenshot(rule.activity).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("MainActivity shown: target/start.png")
    }
}
