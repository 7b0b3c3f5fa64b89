/*
 * Runs one quiz attempt from the intro to the result. QuizTakerViewModel loads the quiz, holds the
 * participant, the session token and the exam-mode flags, and starts or resumes the attempt. Once
 * an attempt has started with a token, the screen embeds the web app in a WebView. Its
 * QuizWebViewClient writes the submit outcome into quizResult, and that switches the screen to the
 * result view.
 */
package com.belvalix.oxide.ui.screens

import android.webkit.WebView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.belvalix.oxide.config.ConfigManager
import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.QuizService
import com.belvalix.oxide.ui.component.ApiErrorCard
import com.belvalix.oxide.ui.component.QuizResult
import com.belvalix.oxide.ui.component.QuizWebChromeClient
import com.belvalix.oxide.ui.component.QuizWebViewClient

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun QuizTakerScreen(
    quizId: String,
    isPrivate: Boolean = false,
    onBack: () -> Unit,
    isDarkTheme: Boolean,
    viewModel: QuizTakerViewModel = viewModel(),
) {
    val quiz by viewModel.quiz.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.error.collectAsState()
    val localParticipant by viewModel.localParticipant.collectAsState()
    val isAttemptStarted by viewModel.isAttemptStarted.collectAsState()
    val sessionToken by viewModel.sessionToken.collectAsState()
    val sessionMessage by viewModel.sessionMessage.collectAsState()
    val antiCheatRequired by viewModel.antiCheatRequired.collectAsState()
    // Held in the screen rather than the view model so the WebView client can write them directly;
    // remember loses them if the screen leaves composition.
    val quizResult = remember { mutableStateOf<QuizResult?>(null) }
    val submitError = remember { mutableStateOf<String?>(null) }

    LaunchedEffect(quizId, isPrivate) {
        // Loads only when the view model holds no quiz yet, so coming back to the screen with the
        // same view model does not fetch the quiz again.
        if (viewModel.quiz.value == null) viewModel.loadQuiz(quizId, isPrivate)
    }

    // Exam mode: active from the start of an attempt that requires it until it is submitted.
    LaunchedEffect(isAttemptStarted) {
        // This effect only ever switches exam mode on; nothing in this screen switches it off.
        if (isAttemptStarted && viewModel.antiCheatRequired.value) viewModel.setAntiCheatActive(true)
    }
    // Leaving the app (the activity stopping) during exam mode submits the attempt.
    val activityLifecycle = (LocalContext.current as LifecycleOwner).lifecycle
    // The observer watches the activity rather than this screen, and it is removed on dispose, so
    // a stop after the screen is gone submits nothing.
    DisposableEffect(activityLifecycle) {
        // Only ON_STOP counts, and only while exam mode is active; an ON_PAUSE alone leaves the
        // attempt running.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_STOP && viewModel.antiCheatActive.value) viewModel.finishQuiz()
        }
        activityLifecycle.addObserver(observer)
        onDispose { activityLifecycle.removeObserver(observer) }
    }

    // Dismissing the dialog and tapping OK both clear the message through the view model, which
    // removes the dialog.
    sessionMessage?.let { message ->
        AlertDialog(
            onDismissRequest = viewModel::dismissSessionMessage,
            confirmButton = { TextButton(onClick = viewModel::dismissSessionMessage) { Text("OK") } },
            text = { Text(message) },
        )
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(quiz?.title ?: "Quiz") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = "Back")
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            val result = quizResult.value
            val token = sessionToken
            // The result check comes first, so a submitted attempt shows its outcome even while
            // the started flag and the token are still set.
            when {
                result != null -> QuizResultView(result, onBack)
                isAttemptStarted && token != null -> {
                    // Example: a public attempt at quiz 3 with token t loads webAppUrl +
                    // "/public/3?session=t"; a private attempt uses "/member/" instead.
                    val mode = if (isPrivate) "member" else "public"
                    QuizWebPage(
                        url = "${ConfigManager.webAppUrl}/$mode/$quizId?session=$token",
                        isDarkTheme = isDarkTheme,
                        isPrivate = isPrivate,
                        quizResult = quizResult,
                        submitError = submitError,
                    )
                }
                isLoading -> CircularProgressIndicator()
                else -> {
                    // The error card stays above the quiz details, so a failure after loading
                    // keeps the intro visible.
                    error?.let { ApiErrorCard(it, Modifier.fillMaxWidth()) }
                    quiz?.let { detail ->
                        detail.description?.let { Text(it) }
                        Text(quizFacts(detail.level, detail.totalQuestions), style = MaterialTheme.typography.bodySmall)
                        if (antiCheatRequired) {
                            Text("Exam mode: leaving the app submits your attempt.", color = MaterialTheme.colorScheme.error)
                        }
                        // A token without a started attempt is a cached session, which the user
                        // can resume or clear to start again.
                        if (token != null) {
                            Text("You have an attempt in progress.")
                            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                                Button(onClick = viewModel::resumeWithCachedToken) { Text("Resume") }
                                OutlinedButton(onClick = viewModel::clearCachedSession) { Text("Start over") }
                            }
                        } else {
                            // Keyed on the stored alias, so the field refills when the participant
                            // loads, while text typed between loads is kept.
                            var alias by remember(localParticipant?.alias) { mutableStateOf(localParticipant?.alias ?: "") }
                            if (!isPrivate) {
                                OutlinedTextField(
                                    value = alias,
                                    onValueChange = { alias = it },
                                    label = { Text("Alias") },
                                    singleLine = true,
                                    modifier = Modifier.fillMaxWidth(),
                                )
                            }
                            // Private attempts need no alias, while public ones stay disabled
                            // until the alias has a non-blank character; the field's text is
                            // passed even for a private attempt.
                            Button(onClick = { viewModel.startQuiz(alias) }, enabled = isPrivate || alias.isNotBlank()) {
                                Text("Start")
                            }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun QuizWebPage(
    url: String,
    isDarkTheme: Boolean,
    isPrivate: Boolean,
    quizResult: MutableState<QuizResult?>,
    submitError: MutableState<String?>,
) {
    val isPageLoading = remember { mutableStateOf(true) }
    val pageError = remember { mutableStateOf<String?>(null) }
    if (isPageLoading.value) LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
    pageError.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
    submitError.value?.let { Text("Submit failed: $it", color = MaterialTheme.colorScheme.error) }
    // With only a factory, the WebView is built and loaded once; later changes to the url, the
    // theme or the state holders do not reach it.
    AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                webChromeClient = QuizWebChromeClient()
                // The client receives the state holders it writes (page loading, page error,
                // result and submit error) and a QuizService instance of its own.
                webViewClient = QuizWebViewClient(
                    isPageLoading, pageError, isDarkTheme, isPrivate, quizResult, submitError,
                    ApiManager.createService(QuizService::class.java),
                )
                loadUrl(url)
            }
        },
    )
}

@Composable
private fun QuizResultView(result: QuizResult, onBack: () -> Unit) {
    Text("Quiz submitted", style = MaterialTheme.typography.headlineSmall)
    result.alias?.let { Text("Alias: $it") }
    // score is treated as a fraction: 0.756 becomes 75.6, which rounds to 76%.
    Text("Score: ${Math.round(result.score * 100)}%")
    Text("Answered: ${result.answeredCount} of ${result.totalQuestions}")
    // Integer division truncates, so 61,900 ms shows as 61 s.
    Text("Time taken: ${result.timeTakenMs / 1000} s")
    result.rank?.let { Text("Rank: $it") }
    Button(onClick = onBack) { Text("Back to quizzes") }
}
