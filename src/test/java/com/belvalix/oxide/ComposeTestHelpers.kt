package com.belvalix.oxide

import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick

typealias OxideRule = AndroidComposeTestRule<*, MainActivity>

fun OxideRule.waitFor(matcher: SemanticsMatcher, timeoutMs: Long = 10_000) =
    waitUntil(timeoutMs) { onAllNodes(matcher, useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }

fun OxideRule.waitForText(text: String, substring: Boolean = false) =
    waitFor(androidx.compose.ui.test.hasText(text, substring = substring))

fun OxideRule.clickText(text: String) {
    waitForText(text)
    onNodeWithText(text).performClick()
    waitForIdle()
}

fun OxideRule.pressBack() {
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    waitForIdle()
}

/** Waits for the splash to give way to the menu. */
fun OxideRule.awaitMenu() = waitForText("Participant info")
