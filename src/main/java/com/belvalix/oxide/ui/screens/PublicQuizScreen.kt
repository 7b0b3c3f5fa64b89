/*
 * Pages through the public quizzes from QuizService into a LazyColumn, ten per request, and loads
 * the next page whenever the last row comes into view. The paging state lives in remembered
 * variables: quizzes grows as pages are appended, nextPage says what to fetch, and error, once
 * set, blocks further loads. QuizRow and quizFacts are shared with the other quiz screens.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Card
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.QuizService
import com.belvalix.oxide.data.model.ApiError
import com.belvalix.oxide.data.model.QuestionLevel
import com.belvalix.oxide.data.model.Quiz
import com.belvalix.oxide.ui.component.ApiErrorCard
import kotlinx.coroutines.CancellationException

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PublicQuizScreen(onQuizSelect: (String) -> Unit) {
    // remember keeps a single service instance across recompositions instead of building a new one
    // on each pass.
    val quizService = remember { ApiManager.createService(QuizService::class.java) }
    var quizzes by remember { mutableStateOf(emptyList<Quiz>()) }
    // The next page to load; 0 once the pagination says there is none.
    var nextPage by remember { mutableIntStateOf(1) }
    var isLoading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<ApiError?>(null) }
    val listState = rememberLazyListState()

    // True while the last loaded row is on screen, which asks for the next page.
    val reachedEnd by remember {
        derivedStateOf {
            // With no visible rows the index is -1, and for an empty list -1 >= -1 is true, so the
            // first page loads at once; with 10 rows loaded, seeing index 9 asks for page 2.
            val last = listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index ?: -1
            last >= quizzes.size - 1
        }
    }

    // Also keyed on nextPage, so after a short page whose last row is still visible the effect
    // runs again and fetches the following page.
    LaunchedEffect(reachedEnd, nextPage) {
        // Skipped while the end is out of view, once paging is over, or after an error; this
        // screen only ever sets error, so one failure stops every later page load.
        if (!reachedEnd || nextPage == 0 || error != null) return@LaunchedEffect
        isLoading = true
        try {
            val response = quizService.getPublicQuizzes(nextPage, 10)
            val page = response.data
            if (page != null) {
                quizzes = quizzes + page.results
                val pagination = page.pagination
                // Example: currentPage 2 of 3 sets nextPage to 3, and currentPage 3 of 3 sets it
                // to 0, which ends the paging.
                nextPage = if (pagination.currentPage < pagination.totalPages) pagination.currentPage + 1 else 0
            } else {
                error = ApiError(response.code, response.msg)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error = ApiManager.parseException(e)
        } finally {
            // Running this in finally removes the spinner row whether the load worked, failed or
            // was cancelled.
            isLoading = false
        }
    }

    Scaffold(topBar = { TopAppBar(title = { Text("Public quizzes") }) }) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            error?.let { ApiErrorCard(it, Modifier.fillMaxWidth().padding(16.dp)) }
            LazyColumn(state = listState, modifier = Modifier.fillMaxSize()) {
                items(quizzes, key = { it.id }) { quiz -> QuizRow(quiz, onClick = { onQuizSelect(quiz.id) }) }
                // A loading row follows the quizzes only while a page request is in flight.
                if (isLoading) item(content = ComposableSingletonsPublicQuizScreenKt.loadingItem)
            }
        }
    }
}

/**
 * One quiz of a list: its title, level and question count.
 */
@Composable
internal fun QuizRow(quiz: Quiz, onClick: () -> Unit) {
    Card(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp).clickable(onClick = onClick)) {
        Column(modifier = Modifier.padding(16.dp)) {
            Text(quiz.title, style = MaterialTheme.typography.titleMedium)
            // A null level gives just "12 questions"; otherwise the level's lowercase name comes
            // first, joined by " · ".
            Text(quizFacts(quiz.level, quiz.totalQuestions), style = MaterialTheme.typography.bodySmall)
        }
    }
}

/**
 * A quiz's level and question count, as the lists and the quiz taker show them.
 */
internal fun quizFacts(level: QuestionLevel?, totalQuestions: Int): String =
    listOfNotNull(level?.name?.lowercase(), "$totalQuestions questions").joinToString(" · ")
