/*
 * Extension helpers shared by the UI tests, all built on the compose rule for MainActivity. They
 * wait for semantics nodes, click by text, press back on the UI thread, and find the WebView in
 * the activity's view tree. They also query attempt status through the app's QuizService and hook
 * OkHttp's java.util.logging logger so a test can observe or block a request on its own thread.
 * Every wait ends with a timeout exception after ten seconds by default.
 */
package com.belvalix.oxide

import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.QuizService
import com.belvalix.oxide.data.local.StateManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import kotlinx.coroutines.runBlocking
import okhttp3.OkHttpClient

typealias OxideRule = AndroidComposeTestRule<*, MainActivity>

fun OxideRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun OxideRule.waitForText(text: String, substring: Boolean = false) =
    waitFor(androidx.compose.ui.test.hasText(text, substring = substring))

fun OxideRule.clickText(text: String) {
    // The click itself uses the merged tree and fails if the text matches more than one node.
    waitForText(text)
    onNodeWithText(text).performClick()
    waitForIdle()
}

fun OxideRule.pressBack() {
    // onBackPressed has to run on the main thread.
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Waits for the splash to give way to the menu. */
fun OxideRule.awaitMenu() = waitForText("Participant info")

/** The WebView on screen, or null. */
fun OxideRule.webView(): WebView? {
    // This is a depth-first search from the decor view, and the first WebView found wins.
    fun find(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
        else -> null
    }
    var found: WebView? = null
    // runOnUiThread blocks until the lambda has run, so `found` is set before it is returned.
    runOnUiThread { found = find(activity.window.decorView) }
    return found
}

fun OxideRule.awaitWebView(): WebView {
    waitUntil(10_000) { webView() != null }
    return webView()!!
}

/** Menu, then a quiz list card, then the quiz. */
fun OxideRule.openQuiz(listCard: String, title: String) {
    awaitMenu()
    clickText(listCard)
    clickText(title)
}

/**
 * Returns only the reply's code field; on the stub server, AT-003 means the attempt is open and
 * AT-099 means it has been submitted.
 */
fun attemptStatusCode(token: String): String =
    runBlocking { ApiManager.createService(QuizService::class.java).getAttemptStatus(token).code }

fun stateManager() = StateManager(ApplicationProvider.getApplicationContext())

/** Hands each line that OkHttp logs to [onLine], on the thread of its request, until closed. */
fun onOkHttpLog(onLine: (String) -> Unit): AutoCloseable {
    val okHttpLog = Logger.getLogger(OkHttpClient::class.java.name)
    val handler = object : Handler() {
        override fun publish(record: LogRecord) = onLine(record.message)
        override fun flush() {}
        override fun close() {}
    }
    okHttpLog.addHandler(handler)
    // The logger is process-wide, so a handler that is not closed keeps receiving lines in later
    // tests.
    return AutoCloseable { okHttpLog.removeHandler(handler) }
}
