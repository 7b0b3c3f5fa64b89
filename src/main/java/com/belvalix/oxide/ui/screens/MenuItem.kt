package com.belvalix.oxide.ui.screens

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import com.belvalix.oxide.ui.Routes
import com.belvalix.oxide.ui.component.DecorShape

// ============================================================================
// Data Model
// ============================================================================

data class MenuItem(
    val title: String,
    val subtitle: String,
    val icon: ImageVector,
    val route: Routes,
    val gradientColors: List<Color>,
    val decorShape: DecorShape
)
