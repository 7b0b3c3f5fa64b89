/*
 * Draws the home menu as a scrolling column of large cards, one for each entry in menuItems. Each
 * card paints its item's gradient and a decorative shape, then the icon, title and subtitle on
 * top. A tap hands the item's route to onNavigate, so the caller owns all navigation.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.belvalix.oxide.ui.Routes
import com.belvalix.oxide.ui.component.BurstingShapeDecoration
import com.belvalix.oxide.ui.component.DecorShape

/**
 * The list order is the on-screen order; each entry pairs a route with the two colours its card's
 * gradient runs between and the shape drawn behind its text.
 */
private val menuItems = listOf(
    MenuItem("Public quizzes", "Open quizzes anyone can take", Icons.Default.Public, Routes.PublicQuiz,
        listOf(Color(0xFFB7410E), Color(0xFFE8743B)), DecorShape.HEXAGON),
    MenuItem("Private quizzes", "Quizzes for your member account", Icons.Default.Lock, Routes.PrivateQuiz,
        listOf(Color(0xFF00695C), Color(0xFF26A69A)), DecorShape.SQUARE),
    MenuItem("Participant info", "Your public and private identities", Icons.Default.Person, Routes.ParticipantInfo,
        listOf(Color(0xFF283593), Color(0xFF5C6BC0)), DecorShape.CIRCLE),
    MenuItem("Settings", "Theme, navbar and exam mode", Icons.Default.Settings, Routes.Settings,
        listOf(Color(0xFF4E342E), Color(0xFF8D6E63)), DecorShape.TRIANGLE),
)

@Composable
fun MenuScreen(onNavigate: (Routes) -> Unit) {
    // safeDrawingPadding keeps the cards clear of the system bars, and verticalScroll lets every
    // card be reached on short screens.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        menuItems.forEach { item -> MenuCard(item, onClick = { onNavigate(item.route) }) }
    }
}

@Composable
private fun MenuCard(item: MenuItem, onClick: () -> Unit) {
    // The whole card is the click target and has a fixed 120 dp height, so every item lines up
    // whatever the length of its text.
    Card(modifier = Modifier.fillMaxWidth().height(120.dp).clickable(onClick = onClick)) {
        Box(modifier = Modifier.fillMaxSize().background(Brush.linearGradient(item.gradientColors))) {
            // Drawn before the Row, so the Box stacks the icon and text on top of the decoration.
            BurstingShapeDecoration(item.decorShape, Color.White)
            Row(
                modifier = Modifier.fillMaxSize().padding(20.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No content description, because the title next to the icon already names the
                // entry for screen readers.
                Icon(item.icon, contentDescription = null, tint = Color.White, modifier = Modifier.size(40.dp))
                Spacer(Modifier.width(16.dp))
                Column {
                    // All text is white so it reads against the saturated gradients, not the
                    // theme's surface colours.
                    Text(item.title, style = MaterialTheme.typography.titleLarge, color = Color.White)
                    Text(item.subtitle, style = MaterialTheme.typography.bodyMedium, color = Color.White)
                }
            }
        }
    }
}
