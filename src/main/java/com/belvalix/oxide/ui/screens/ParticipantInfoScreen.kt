/*
 * Shows the stored public and private participant details on a two-tab screen and lets the user
 * enter private credentials. ParticipantInfoScreen collects both participant flows from
 * StateManager and hands plain values to whichever panel is selected. Each Reset launches a reset
 * action in the screen's coroutine scope. PrivateParticipantPanel keeps its form, loading and
 * error state in MutableState holders and passes the holders themselves to
 * fetchPrivateParticipant, which can then read the typed values and drive the spinner and error
 * dialog. A stored private participant with an alias is shown read-only; otherwise the form is
 * shown, prefilled from whatever is stored.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Email
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Tag
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.PrimaryTabRow
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.MemberService
import com.belvalix.oxide.data.local.StateManager
import com.belvalix.oxide.data.model.ApiError
import com.belvalix.oxide.data.model.LocalParticipant
import com.belvalix.oxide.ui.component.ApiErrorCard
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ParticipantInfoScreen(
    stateManager: StateManager,
    onBack: () -> Unit,
) {
    // Both values are null until the flows emit, so each panel first renders its empty or
    // blank-form state and then recomposes with the stored data.
    val publicParticipant by stateManager.publicParticipant.collectAsState(initial = null)
    val privateParticipant by stateManager.privateParticipant.collectAsState(initial = null)

    // The tab index is an enum ordinal, and PrimaryTabRow places its indicator by position. The
    // order of the Tab calls below must therefore match the ParticipantTab declaration order. The
    // initial 0 selects whichever entry has ordinal 0.
    var selectedTabIndex by remember { mutableIntStateOf(0) }
    // This scope belongs to the whole screen, so a reset launched here keeps running when the user
    // switches tabs.
    val scope = rememberCoroutineScope()

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text("Participant Info")
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            imageVector = Icons.AutoMirrored.Default.ArrowBack,
                            contentDescription = "Back",
                        )
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(16.dp),
        ) {
            // Each Tab only writes the index; the when below reads it and swaps panels.
            PrimaryTabRow(selectedTabIndex = selectedTabIndex) {
                Tab(
                    selected = selectedTabIndex == ParticipantTab.Public.ordinal,
                    onClick = { selectedTabIndex = ParticipantTab.Public.ordinal },
                    text = { Text("Public") },
                )
                Tab(
                    selected = selectedTabIndex == ParticipantTab.Private.ordinal,
                    onClick = { selectedTabIndex = ParticipantTab.Private.ordinal },
                    text = { Text("Private") },
                )
            }

            Spacer(Modifier.height(16.dp))

            // An index matching neither ordinal would render nothing below the tabs.
            when (selectedTabIndex) {
                ParticipantTab.Public.ordinal -> {
                    // Only id and alias are passed, so this panel never sees or changes the stored
                    // object itself.
                    PublicParticipantPanel(
                        participantId = publicParticipant?.id,
                        alias = publicParticipant?.alias,
                        onReset = { scope.launch { resetPublicParticipantAction(stateManager) } },
                    )
                }

                ParticipantTab.Private.ordinal -> {
                    // The whole StateManager is passed because a save inside the panel must write
                    // the fetched participant back.
                    PrivateParticipantPanel(
                        existingParticipant = privateParticipant,
                        stateManager = stateManager,
                        onReset = { scope.launch { resetPrivateParticipantAction(stateManager) } },
                    )
                }
            }
        }
    }
}

@Composable
private fun PublicParticipantPanel(
    participantId: String?,
    alias: String?,
    onReset: () -> Unit,
) {
    // isNullOrBlank treats null, "" and whitespace-only ids alike as no participant, and the early
    // return skips the details and Reset.
    if (participantId.isNullOrBlank()) {
        Text(
            text = "No public participant info yet.",
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(8.dp))
        Text(
            text = "Attempt a public quiz first. We\u2019ll save your public participant ID and alias automatically.",
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        return
    }

    Text(
        text = "Public Participant",
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(Modifier.height(12.dp))

    InfoField(
        label = "Participant ID",
        value = participantId,
        icon = Icons.Default.Person,
    )
    Spacer(Modifier.height(12.dp))
    // An id can exist without an alias; the dash keeps the row visible in that case.
    InfoField(
        label = "Alias",
        value = alias ?: "-",
        icon = Icons.Default.Person,
    )

    Spacer(Modifier.height(16.dp))
    TextButton(onClick = onReset) {
        Text("Reset")
    }
}

@Composable
private fun PrivateParticipantPanel(
    existingParticipant: LocalParticipant?,
    stateManager: StateManager,
    onReset: () -> Unit,
) {
    // This scope is cancelled when the panel leaves composition, for example on a switch to the
    // Public tab. A save still running at that point is cancelled with it.
    val scope = rememberCoroutineScope()

    // remember keeps one service instance for as long as this panel stays in composition, instead
    // of building a new one on every recomposition.
    val memberService = remember { ApiManager.createService(MemberService::class.java) }

    // Editable fields are reset whenever the stored participant changes.
    val participantIdState = remember(existingParticipant?.id) {
        // A missing participant or id starts the field empty, which keeps canSave false.
        mutableStateOf(existingParticipant?.id ?: "")
    }
    // The holder stays in its own val so the same object can go to fetchPrivateParticipant; the
    // delegate is only for reading and writing inside this function.
    var participantId by participantIdState
    val apiKeyState = remember(existingParticipant?.apiKey) {
        mutableStateOf(existingParticipant?.apiKey ?: "")
    }
    var apiKey by apiKeyState

    // The key starts masked and this flag is not keyed to the participant, so it keeps its value
    // when the stored data changes.
    var apiKeyVisible by remember { mutableStateOf(false) }
    val isLoadingState = remember { mutableStateOf(false) }
    var isLoading by isLoadingState
    val errorState = remember { mutableStateOf<ApiError?>(null) }
    var error by errorState

    // Blank input can't be saved; fetchPrivateParticipant trims the values before sending and
    // storing them. Including !isLoading keeps the button disabled while a save runs, which blocks
    // double submits.
    val canSave = participantId.isNotBlank() && apiKey.isNotBlank() && !isLoading

    // Any non-null error opens the dialog. Both dismissing it and pressing Close set it back to
    // null, which removes it on the next recomposition.
    error?.let { apiError ->
        AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = {
                TextButton(onClick = { error = null }) {
                    Text("Close")
                }
            },
            title = { Text("Error") },
            text = {
                ApiErrorCard(
                    error = apiError,
                    modifier = Modifier.fillMaxWidth(),
                )
            },
        )
    }

    Text(
        text = "Private Participant",
        style = MaterialTheme.typography.titleMedium,
    )
    Spacer(Modifier.height(12.dp))

    // Only a stored participant that has an alias counts as complete. One with a null alias falls
    // through to the editable form, prefilled with its id and key.
    if (existingParticipant != null && existingParticipant.alias != null) {
        InfoField(
            label = "Participant ID",
            value = existingParticipant.id,
            icon = Icons.Default.Person,
        )
        Spacer(Modifier.height(12.dp))
        InfoField(
            label = "Alias",
            value = existingParticipant.alias,
            icon = Icons.Default.Person,
        )
        // Null and blank emails are both skipped. The Spacer sits inside the let so that no gap is
        // left when the field is absent.
        existingParticipant.email?.takeIf { it.isNotBlank() }?.let { email ->
            Spacer(Modifier.height(12.dp))
            InfoField(
                label = "Email",
                value = email,
                icon = Icons.Default.Email,
            )
        }
        existingParticipant.externalId?.takeIf { it.isNotBlank() }?.let { externalId ->
            Spacer(Modifier.height(12.dp))
            InfoField(
                label = "External ID",
                value = externalId,
                icon = Icons.Default.Tag,
            )
        }

        Spacer(Modifier.height(16.dp))
        TextButton(onClick = onReset) {
            Text("Reset")
        }
        // Returning here keeps the form and Save button from showing under the stored details.
        return
    }

    // Disabled while loading so the values being sent can't be edited halfway through a save.
    OutlinedTextField(
        value = participantId,
        onValueChange = { participantId = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("Participant ID") },
        leadingIcon = { Icon(Icons.Default.Person, contentDescription = null) },
        singleLine = true,
        enabled = !isLoading,
    )

    Spacer(Modifier.height(12.dp))

    OutlinedTextField(
        value = apiKey,
        onValueChange = { apiKey = it },
        modifier = Modifier.fillMaxWidth(),
        label = { Text("API Key") },
        leadingIcon = { Icon(Icons.Default.Key, contentDescription = null) },
        trailingIcon = {
            IconButton(onClick = { apiKeyVisible = !apiKeyVisible }) {
                Icon(
                    imageVector = if (apiKeyVisible) {
                        Icons.Default.VisibilityOff
                    } else {
                        Icons.Default.Visibility
                    },
                    contentDescription = if (apiKeyVisible) {
                        "Hide ApiKey"
                    } else {
                        "Show ApiKey"
                    },
                )
            }
        },
        visualTransformation = if (apiKeyVisible) {
            VisualTransformation.None
        } else {
            // The masked form only changes how the text is drawn; apiKey still holds the real
            // characters.
            PasswordVisualTransformation()
        },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
        singleLine = true,
        enabled = !isLoading,
    )

    Spacer(Modifier.height(16.dp))

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Save and Cancel each take weight 1f, so the row is split evenly between them.
        Button(
            onClick = {
                scope.launch {
                    fetchPrivateParticipant(
                        memberService = memberService,
                        stateManager = stateManager,
                        isLoading = isLoadingState,
                        error = errorState,
                        participantId = participantIdState,
                        apiKey = apiKeyState,
                    )
                }
            },
            modifier = Modifier.weight(1f),
            enabled = canSave,
        ) {
            // The spinner replaces the label while a save runs; the button is also disabled then,
            // because canSave includes !isLoading.
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
            } else {
                Text("Save")
            }
        }

        // Cancel calls the same onReset as the stored view, so it runs resetPrivateParticipantAction
        // rather than only clearing the typed fields.
        TextButton(
            onClick = onReset,
            modifier = Modifier.weight(1f),
            enabled = !isLoading,
        ) {
            Text("Cancel")
        }
    }

    Spacer(Modifier.height(8.dp))
    // This note shows only under the form, because the stored view returns earlier.
    Text(
        text = "Private participant credentials are provided by the quiz owner.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

/**
 * Draws one read-only labelled value with a leading icon. The icon has no content description
 * because the label text already names the row.
 */
@Composable
private fun InfoField(
    label: String,
    value: String,
    icon: ImageVector,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        Icon(imageVector = icon, contentDescription = null)
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column the width left after the icon and spacer, so long ids
        // or emails wrap inside the row.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = label,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(2.dp))
            Text(text = value, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
