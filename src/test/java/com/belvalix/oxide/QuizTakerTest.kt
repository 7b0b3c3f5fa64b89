/*
 * Robolectric tests of taking a quiz in the WebView: a public attempt from start to result, the
 * page's request allowlist, resuming or dropping a stored token, exam mode submitting when the app
 * is left, and how exam mode is chosen. Robolectric's WebView runs no page, so these tests do the
 * page's work themselves. They post answers with the app's OkHttpClient, call the WebViewClient's
 * hooks directly, and read the loaded URL from the shadow. Attempt state is checked on the stub
 * server through attemptStatusCode and in the store through StateManager.
 */
package com.belvalix.oxide

import android.net.Uri
import android.webkit.WebResourceRequest
import android.webkit.ValueCallback
import android.webkit.WebView
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.QuizService
import com.belvalix.oxide.data.model.AttemptRequest
import com.belvalix.oxide.ui.component.AnticheatBridge
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QuizTakerTest {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    private fun startWithAlias(alias: String): WebView {
        compose.waitFor(hasSetTextAction())
        // The alias field is the only editable text node on the start screen.
        compose.onNode(hasSetTextAction()).performTextInput(alias)
        compose.clickText("Start")
        return compose.awaitWebView()
    }

    /** Starts an attempt at a quiz that requires exam mode; returns its stored token. */
    private fun startExamAttempt(): String {
        compose.openQuiz("Public quizzes", "Chemistry Basics")
        compose.waitForText("Exam mode", substring = true)
        startWithAlias("Bo")
        // Tokens are stored under the quiz id as a string; this quiz's id is 2.
        return runBlocking { stateManager().getSessionToken("2") }!!
    }

    /** What the page's script sends for one answer. */
    private fun answer(token: String, questionId: String, choice: String) {
        val body = """{"question_id":"$questionId","answer":"$choice"}""".toRequestBody("application/json".toMediaType())
        val request = Request.Builder().url("${stub.server.webAppUrl}/api/v1/attempts/$token/answers").post(body).build()
        // The server answers 400 for an unknown question and 409 after submission. Either one
        // fails the assertion.
        ApiManager.okHttpClient.newCall(request).execute().use { assertEquals(200, it.code) }
    }

    /** A request of the page, as the WebView hands it to its client. */
    private fun pageRequest(url: String, method: String) = object : WebResourceRequest {
        // This is a minimal request that is not for the main frame and carries no headers. It is
        // enough for the client's allowlist and submit handling.
        override fun getUrl() = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = method
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** The page's submit POST, handed to the client as the WebView does: off the UI thread. */
    private fun submitThroughPage(webView: WebView, token: String) {
        val request = pageRequest("${stub.server.webAppUrl}/api/v1/attempts/$token/submit", "POST")
        val client = shadowOf(webView).webViewClient
        // join makes the test wait for the client's reply before it checks the result screen.
        thread { assertEquals(200, client.shouldInterceptRequest(webView, request)!!.statusCode) }.join()
    }

    @Test
    fun publicAttemptRunsFromStartToItsResult() {
        // The theme is set to light so the injected theme script can be checked for 'light' below.
        runBlocking { stateManager().setDarkTheme(false) }
        compose.openQuiz("Public quizzes", "World Capitals")
        val webView = startWithAlias("Bo")
        val token = runBlocking { stateManager().getSessionToken("1") }!!
        val url = "${stub.server.webAppUrl}/public/1?session=$token"
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        // Right after the start, the attempt is open on the server.
        assertEquals("AT-003", attemptStatusCode(token))
        val scripts = mutableListOf<String>()
        compose.runOnUiThread {
            // This WebView only records the scripts it is given, so the client's injection can be
            // read back.
            val page = object : WebView(compose.activity) {
                override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
                    scripts += script
                }
            }
            // The page lifecycle is driven by hand, started and then finished, because Robolectric
            // loads nothing.
            shadowOf(webView).webViewClient.apply { onPageStarted(page, url, null); onPageFinished(page, url) }
        }
        // The assertions rely on the order of injection: the integrity header first, then the
        // theme, then the allowlist pattern.
        assertTrue(scripts[0].contains("'X-Oxide-Integrity', '${AnticheatBridge.getIntegrityToken()}'"))
        assertTrue(scripts[1].contains("var t = 'light'"))
        assertTrue(scripts[2].contains("const allowedPattern = /\\/public\\/\\d+/;"))

        answer(token, "q1-1", "Paris")
        answer(token, "q1-2", "Osaka")
        submitThroughPage(webView, token)
        // Two of three questions are answered. A 33% score means one of them was right: 1 / 3 =
        // 0.333. Rank 1 holds because the server counts only other attempts at this quiz with a
        // higher score, and unsubmitted ones count as -1.
        compose.waitForText("Answered: 2 of 3")
        compose.onNodeWithText("Score: 33%").assertExists()
        compose.onNodeWithText("Rank: 1").assertExists()
        assertEquals("AT-099", attemptStatusCode(token))

        compose.clickText("Back to quizzes")
        compose.pressBack()
        compose.clickText("Participant info")
        compose.waitForText("Bo")
        compose.clickText("Reset")
        // Reset must clear the public participant, not just hide it.
        compose.waitForText("No public participant info yet.")
        assertNull(runBlocking { stateManager().publicParticipant.first() })
    }

    @Test
    fun pageBlocksRequestsOutsideTheAllowlist() {
        compose.openQuiz("Public quizzes", "World Capitals")
        val webView = startWithAlias("Bo")
        val request = pageRequest("https://tracker.example/collect", "GET")
        // Returning a 403 response blocks the request; a null result would let the WebView load
        // it.
        assertEquals(403, shadowOf(webView).webViewClient.shouldInterceptRequest(webView, request)!!.statusCode)
    }

    @Test
    fun reopeningAQuizChecksItsStoredToken() {
        val service = ApiManager.createService(QuizService::class.java)
        // The attempt is created and its token stored before the quiz opens, so the detail screen
        // offers Resume.
        val token = runBlocking { service.createAttempt(AttemptRequest(1, "Bo", null, null)).data.sessionToken }
        runBlocking { stateManager().saveSessionToken("1", token) }
        compose.openQuiz("Public quizzes", "World Capitals")
        compose.clickText("Resume")
        assertEquals("${stub.server.webAppUrl}/public/1?session=$token", shadowOf(compose.awaitWebView()).lastLoadedUrl)
        compose.pressBack()

        // The attempt is submitted behind the app's back, so the next open must find it finished.
        runBlocking { service.submitAttempt(token, emptyMap()) }
        compose.clickText("World Capitals")
        compose.waitForText("previous attempt has been submitted", substring = true)
        compose.clickText("OK")
        // Confirming the notice removes the stale token.
        assertNull(runBlocking { stateManager().getSessionToken("1") })
        compose.pressBack()

        // The server answers 404 for an unknown token, and the app must drop it quietly and offer
        // only Start.
        runBlocking { stateManager().saveSessionToken("1", "unknown-token") }
        compose.clickText("World Capitals")
        compose.waitForText("Start")
        compose.onNodeWithText("Resume").assertDoesNotExist()
        assertNull(runBlocking { stateManager().getSessionToken("1") })
    }

    @Test
    fun aNetworkFailureWhileCheckingTheStoredTokenKeepsIt() {
        val service = ApiManager.createService(QuizService::class.java)
        val token = runBlocking { service.createAttempt(AttemptRequest(1, "Bo", null, null)).data.sessionToken }
        runBlocking { stateManager().saveSessionToken("1", token) }
        // The first check of the token fails as a dropped connection would.
        val failOnce = AtomicBoolean(true)
        // Throwing inside the handler fails that request on its own thread. getAndSet lets only
        // the first status check fail.
        onOkHttpLog { if ("attempts/$token" in it && failOnce.getAndSet(false)) throw IOException("Connection reset") }.use {
            compose.openQuiz("Public quizzes", "World Capitals")
            compose.waitForText("Start")
        }
        // A check that failed on the network must not discard the token, so the next open offers
        // Resume.
        assertEquals(token, runBlocking { stateManager().getSessionToken("1") })
        compose.pressBack()
        compose.clickText("World Capitals")
        compose.waitForText("Resume")
    }

    @Test
    fun leavingTheAppInExamModeSubmitsTheAttempt() {
        val token = startExamAttempt()
        // Moving to CREATED takes the activity through pause and stop, as leaving the app does.
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        // The server is polled until exam mode's submission has landed.
        compose.waitUntil(10_000) { attemptStatusCode(token) == "AT-099" }
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("automatically submitted", substring = true)
    }

    @Test
    fun aFailedAutoSubmitShowsTheErrorAndKeepsTheAttempt() {
        val token = startExamAttempt()
        // With the server stopped, the automatic submit fails. The app must show the error and
        // keep the token so the attempt can be resumed.
        stub.server.stop()
        compose.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        compose.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        compose.waitForText("UNKNOWN_ERROR")
        compose.onNodeWithText("automatically submitted", substring = true).assertDoesNotExist()
        compose.onNodeWithText("Resume").assertExists()
        assertEquals(token, runBlocking { stateManager().getSessionToken("2") })
    }

    @Test
    fun examModeFollowsTheQuizElseTheSetting() {
        runBlocking { stateManager().setAntiCheatEnabled(false) }
        compose.openQuiz("Public quizzes", "World Capitals")
        compose.waitForText("Start")
        // With the setting off and no exam-mode notice for this quiz, this quiz follows the
        // setting.
        compose.onNodeWithText("Exam mode", substring = true).assertDoesNotExist()
        compose.pressBack()
        runBlocking { stateManager().setAntiCheatEnabled(true) }
        compose.clickText("Basic Arithmetic")
        compose.waitForText("Start")
        // With the setting on, this quiz still shows no notice, so its own anti_cheat_client value
        // wins over the setting.
        compose.onNodeWithText("Exam mode", substring = true).assertDoesNotExist()
        compose.pressBack()
        compose.clickText("World Capitals")
        compose.waitForText("Exam mode", substring = true)
    }
}
