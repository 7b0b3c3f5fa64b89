/*
 * Robolectric UI tests for the public and private quiz lists, saving and resetting member
 * credentials, and starting a private quiz. They run against the stub server, whose recorded
 * requests let a test check exactly which pages were fetched. Holding or failing a request is done
 * through onOkHttpLog, which runs on the request's own thread.
 */
package com.belvalix.oxide

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTextInput
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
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
class QuizListsTest {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /**
     * Writes the seeded member's key, id and alias straight into the store, skipping the
     * credentials form.
     */
    private fun storeMember() = runBlocking { stateManager().savePrivateParticipant("key-ada-7f3c", "m-1001", "Ada") }

    private fun saveCredentials(id: String, key: String) {
        compose.clickText("Private")
        compose.waitFor(hasSetTextAction())
        // The two text fields are taken in screen order: the first gets the id and the second gets
        // the key.
        compose.onAllNodes(hasSetTextAction())[0].performTextInput(id)
        compose.onAllNodes(hasSetTextAction())[1].performTextInput(key)
        compose.clickText("Save")
    }

    @Test
    fun publicListLoadsTheNextPageAtItsEnd() {
        compose.awaitMenu()
        compose.clickText("Public quizzes")
        compose.waitForText("World Capitals")
        // This title is not on the first page of ten.
        compose.onNodeWithText("Literature").assertDoesNotExist()
        // Index 9 is the last row of page 1, and reaching it is what must request page 2.
        compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
        // Index 11 exists only once page 2 has arrived, so the scroll is retried until it
        // succeeds.
        compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11) }.isSuccess }
        compose.waitForText("Animals")
        val pages = stub.server.requests.filter { it.path.startsWith("/api/v1/quizzes/public") }.map { it.path }
        // Exactly these two requests are expected. A repeated or extra page request fails the
        // test.
        assertEquals(listOf("/api/v1/quizzes/public?page=1&per_page=10", "/api/v1/quizzes/public?page=2&per_page=10"), pages)
    }

    @Test
    fun publicListLoadsThePageAgainWhenItsLoadWasCancelled() {
        // Holds the page-2 request on OkHttp's thread, where its log line is written, until released.
        val held = CountDownLatch(1)
        val release = CountDownLatch(1)
        // Blocking inside the handler holds OkHttp's thread for the page-2 request until `release`
        // opens.
        val hold = onOkHttpLog { if ("page=2" in it) { held.countDown(); release.await() } }
        try {
            compose.awaitMenu()
            compose.clickText("Public quizzes")
            compose.waitForText("World Capitals")
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
            compose.waitUntil(10_000) { held.count == 0L }
            // Scrolling back to the top while page 2 is held is expected to cancel that load.
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(0)
            release.countDown()
            compose.waitForIdle()
            // The cancelled load must not surface as an error card.
            compose.onNodeWithText("UNKNOWN_ERROR").assertDoesNotExist()
            compose.onNode(hasScrollToIndexAction()).performScrollToIndex(9)
            // Reaching the end again must request page 2 anew and show its rows.
            compose.waitUntil(10_000) { runCatching { compose.onNode(hasScrollToIndexAction()).performScrollToIndex(11) }.isSuccess }
            compose.waitForText("Animals")
        } finally {
            // This runs again in finally so a failed assertion never leaves the OkHttp thread
            // blocked; counting down past zero does nothing.
            release.countDown()
            hold.close()
        }
    }

    @Test
    fun publicListShowsTheErrorCardWhenTheServerIsDown() {
        // The server is stopped before the list opens, so the request cannot connect and the list
        // must show UNKNOWN_ERROR.
        stub.server.stop()
        compose.awaitMenu()
        compose.clickText("Public quizzes")
        compose.waitForText("UNKNOWN_ERROR")
    }

    @Test
    fun privatePromptLeadsToSavedCredentialsAndTheMembersQuizzes() {
        compose.awaitMenu()
        compose.clickText("Private quizzes")
        compose.clickText("Add credentials")
        // The spaces around the id are trimmed before saving, as the stored id checked below
        // shows.
        saveCredentials(" m-1001 ", "key-ada-7f3c")
        compose.waitForText("ada@example.test")
        compose.onNodeWithText("Ada").assertExists()
        compose.onNodeWithText("ext-ada-1").assertExists()
        val stored = runBlocking { stateManager().privateParticipant.first() }!!
        assertEquals("m-1001", stored.id)
        assertEquals("key-ada-7f3c", stored.apiKey)

        // Going back from the form must land on the private list, which now shows the saved
        // member's quizzes.
        compose.pressBack()
        compose.waitForText("Ada's Team Onboarding")
        compose.onNodeWithText("Ada's Security Review").assertExists()
    }

    @Test
    fun wrongKeyShowsTheServersErrorAndResetClearsTheMember() {
        compose.awaitMenu()
        compose.clickText("Participant info")
        // A key that matches no member gets 401 with AUTH-401 from the server's auth check, and
        // the app shows that code.
        saveCredentials("m-1001", "wrong-key")
        compose.waitForText("AUTH-401")
        compose.clickText("Close")
        // A failed check must store nothing.
        assertNull(runBlocking { stateManager().privateParticipant.first() })

        // The member is stored while the screen is open, and the screen must pick it up without
        // being reopened.
        storeMember()
        compose.waitForText("Ada")
        compose.clickText("Reset")
        compose.waitForText("Save")
        assertNull(runBlocking { stateManager().privateParticipant.first() })
    }

    @Test
    fun privateQuizStartsThroughMemberAttempts() {
        storeMember()
        compose.openQuiz("Private quizzes", "Ada's Team Onboarding")
        compose.clickText("Start")
        val url = shadowOf(compose.awaitWebView()).lastLoadedUrl
        // Private attempts are stored under the quiz id with isPrivate set, and their page is
        // loaded from /member/ rather than /public/.
        val token = runBlocking { stateManager().getSessionToken("13", isPrivate = true) }!!
        assertEquals("${stub.server.webAppUrl}/member/13?session=$token", url)
        assertTrue(stub.server.requests.any { it.method == "POST" && it.path == "/api/v1/members/attempts" })
        // The attempt is still open right after the page loads.
        assertEquals("AT-003", attemptStatusCode(token))
    }

    @Test
    fun privateQuizWithoutCredentialsShowsNoCredentials() {
        storeMember()
        compose.awaitMenu()
        compose.clickText("Private quizzes")
        compose.waitForText("Ada's Team Onboarding")
        // The credentials are removed after the list has loaded. Opening a quiz must then fail
        // with NO_CREDENTIALS and offer no Start button.
        runBlocking { stateManager().resetPrivateParticipant() }
        compose.clickText("Ada's Team Onboarding")
        compose.waitForText("NO_CREDENTIALS")
        compose.onAllNodesWithText("Start").assertCountEquals(0)
    }
}
