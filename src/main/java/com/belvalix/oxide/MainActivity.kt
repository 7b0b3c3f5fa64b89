/*
 * Starts the app's Compose UI. It turns on edge-to-edge drawing and leaves orientation unlocked on
 * phones. It then builds one StateManager from the composition's context and hands it to
 * MainScreen.
 */
package com.belvalix.oxide

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.belvalix.oxide.data.local.StateManager
import com.belvalix.oxide.ui.screens.MainScreen

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge()

        // A smallestScreenWidthDp of 600 or more counts as a tablet, and for those the orientation
        // request is left as it was.
        val isTablet = resources.configuration.smallestScreenWidthDp >= 600
        if (!isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }

        setContent {
            val context = LocalContext.current

            // remember keeps this StateManager across recompositions, but a recreated activity
            // builds a new one.
            val stateManager = remember { StateManager(context) }

            MainScreen(stateManager = stateManager)
        }
    }
}
