/*
 * Provides one shared composable lambda for the splash logo. It loads an SVG image through Coil
 * and stacks a line of text beneath it, in a horizontally centered column inside a centered box.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.belvalix.oxide.R
import com.belvalix.oxide.ui.component.appLogo

internal object ComposableSingletonsSplashScreenKt {
  @JvmField
  val logoWithName: @Composable (() -> Unit) = {
    Box(contentAlignment = Alignment.Center) {
      Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        // The context is read during composition because both the image request builder and the
        // resource URI's package name need it.
        val context = LocalContext.current
        // The android.resource URI joins the app package name with the raw resource id.
        // SvgDecoder.Factory lets Coil decode that raw file as SVG. The image is fixed at 280dp
        // square.
        AsyncImage(ImageRequest.Builder(context).data("android.resource://${context.packageName}/${R.raw.logotextured}").decoderFactory(SvgDecoder.Factory()).build(), contentDescription = "Oxide Logo", modifier = Modifier.size(280.dp))
        Spacer(modifier = Modifier.height(8.dp))
        // The text comes from appLogo() in the theme's headlineLarge style, and the 8dp spacer
        // above separates it from the image.
        Text(appLogo(), style = MaterialTheme.typography.headlineLarge)
      }
    }
  }
}
