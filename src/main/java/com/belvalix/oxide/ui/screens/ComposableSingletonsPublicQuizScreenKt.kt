/*
 * Holds one shared composable lambda that draws a 24dp circular progress indicator centered in a
 * full-width box padded by 16dp. Its parameter type matches the content lambda that lazy list
 * items take.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsPublicQuizScreenKt {
  /**
   * As a JVM static field, every caller reads this same lambda instance instead of building a new
   * one on each composition.
   */
  @JvmField
  val loadingItem: @Composable ((LazyItemScope) -> Unit) = {
    Box(modifier = Modifier.fillMaxWidth().padding(16.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(modifier = Modifier.size(24.dp), strokeWidth = 2.dp) }
  }
}
