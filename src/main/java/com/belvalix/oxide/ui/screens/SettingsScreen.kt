/*
 * Shows the settings page as three switches and a link row. It keeps no state of its own: every
 * current value arrives as a parameter and every change leaves through a callback. The caller must
 * store the new value and pass it back before the switch visibly moves.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalix.oxide.ui.Routes

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    onNavigate: (Routes) -> Unit,
    onBack: () -> Unit,
    isDarkTheme: Boolean,
    onThemeChange: (Boolean) -> Unit,
    isNavbarVisible: Boolean,
    onNavbarVisibilityChange: (Boolean) -> Unit,
    isAntiCheatEnabled: Boolean,
    onAntiCheatChange: (Boolean) -> Unit,
) {
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Settings") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        // Back only calls onBack; the caller decides where it leads.
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(modifier = Modifier.padding(padding)) {
            SwitchRow("Dark theme", isDarkTheme, onThemeChange)
            SwitchRow("Navbar", isNavbarVisible, onNavbarVisibilityChange)
            SwitchRow("Anti-cheat by default", isAntiCheatEnabled, onAntiCheatChange)
            // The whole row is clickable and opens Participant info through onNavigate.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onNavigate(Routes.ParticipantInfo) }
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Participant info", modifier = Modifier.weight(1f))
                // No content description, because the label text already names the row.
                Icon(Icons.AutoMirrored.Default.ArrowForwardIos, contentDescription = null)
            }
        }
    }
}

@Composable
private fun SwitchRow(label: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all the free width, which pushes the switch to the end of the
        // row.
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}
