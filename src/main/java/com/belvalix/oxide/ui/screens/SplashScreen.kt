/*
 * Shows the logo centred for 1.5 seconds, then calls onFinished once.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinished: () -> Unit) {
    // Keyed on Unit, so recomposition does not restart the timer; if the screen leaves early, the
    // coroutine is cancelled and onFinished never runs.
    LaunchedEffect(Unit) {
        delay(1500)
        onFinished()
    }
    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        ComposableSingletonsSplashScreenKt.logoWithName()
    }
}
