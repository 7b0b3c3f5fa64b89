/*
 * Shows the member's private quizzes, reading the list, the loading flag, the error and the
 * credential state from PrivateQuizViewModel. While credentials are missing, a prompt replaces the
 * list, and its button calls onBegin. A tapped row passes its quiz id to onQuizSelect.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belvalix.oxide.ui.component.ApiErrorCard

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PrivateQuizScreen(
    onQuizSelect: (String) -> Unit,
    onBegin: () -> Unit,
    viewModel: PrivateQuizViewModel = viewModel(),
) {
    // collectAsState turns each StateFlow into Compose state, so any change in the view model
    // recomposes this screen.
    val quizzes by viewModel.quizzes.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val needsCredentials by viewModel.needsCredentials.collectAsState()

    // Back from Participant info: the credentials may have been saved there, so look again.
    LaunchedEffect(Unit) {
        // LaunchedEffect(Unit) runs each time this screen enters composition, and it reloads only
        // while credentials are still missing, so a list that is already shown is not fetched
        // again.
        if (viewModel.needsCredentials.value) viewModel.loadQuizzes()
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Private quizzes") }) }) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Loading takes precedence over the credentials prompt, which takes precedence over
            // the list; an error sits above the list without hiding quizzes already loaded.
            when {
                isLoading -> CircularProgressIndicator(modifier = Modifier.align(Alignment.Center))
                needsCredentials -> Column(
                    modifier = Modifier.align(Alignment.Center).padding(24.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(16.dp),
                ) {
                    Text("Save your member credentials to see your private quizzes.")
                    Button(onClick = onBegin) { Text("Add credentials") }
                }
                else -> Column {
                    error?.let { ApiErrorCard(it, Modifier.fillMaxWidth().padding(16.dp)) }
                    LazyColumn {
                        // Keying rows by quiz id lets each row keep its state when the list
                        // changes; the ids must be unique, or LazyColumn throws.
                        items(quizzes, key = { it.id }) { quiz -> QuizRow(quiz, onClick = { onQuizSelect(quiz.id) }) }
                    }
                }
            }
        }
    }
}
