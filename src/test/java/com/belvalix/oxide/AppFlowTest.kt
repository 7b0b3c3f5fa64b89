/*
 * Robolectric UI tests that launch MainActivity and check the app shell: the splash giving way to
 * the menu, each menu card opening its screen, the settings switches being stored and taking
 * effect, and the navbar's Menu, Back, Collapse and Expand buttons. StubRule is the outer rule, so
 * each test gets a fresh stub server and an emptied DataStore before the compose rule launches the
 * activity. Every test waits on visible text or content descriptions through the helpers in
 * ComposeTestHelpers rather than on fixed delays.
 */
package com.belvalix.oxide

import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.belvalix.oxide.data.local.StateManager
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppFlowTest {
    private val stub = StubRule()
    private val compose = createAndroidComposeRule<MainActivity>()
    /**
     * The outer rule's before() runs first. The stub server and the cleared state therefore exist
     * before the compose rule launches MainActivity. If the order were swapped, the activity would
     * start with the previous test's configuration.
     */
    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    /** The settings' switches, in order: dark theme, navbar, anti-cheat. */
    private fun switch(index: Int) = compose.onAllNodes(isToggleable())[index]

    @Test
    fun startEndsOnTheMenuWithoutTheSplashBehindIt() {
        // The logo and app name are checked before awaitMenu, while the splash is still showing.
        compose.onNodeWithContentDescription("Oxide Logo").assertExists()
        compose.onNodeWithText("Oxide").assertExists()
        compose.awaitMenu()
        compose.onNodeWithContentDescription("Oxide Logo").assertDoesNotExist()
        // After the menu appears, one back press must finish the activity. This shows the splash
        // was not left on the back stack under the menu.
        compose.pressBack()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun eachMenuCardOpensItsScreen() {
        compose.awaitMenu()
        mapOf(
            "Public quizzes" to "World Capitals",
            "Private quizzes" to "Add credentials",
            "Participant info" to "Participant Info",
            "Settings" to "Dark theme",
        ).forEach { (card, shown) ->
            compose.clickText(card)
            // A substring match lets the expected text be part of a longer label.
            compose.waitForText(shown, substring = true)
            compose.pressBack()
            // Each card starts from the menu again, so a screen that did not return on back fails
            // at the next card.
            compose.awaitMenu()
        }
    }

    @Test
    fun settingsAreStoredAndTakeEffect() {
        compose.awaitMenu()
        compose.clickText("Settings")
        // The store was emptied by StubRule. One click on each switch must leave dark theme and
        // anti-cheat off and the navbar on, as checked below.
        switch(0).performClick()
        switch(1).performClick()
        switch(2).performClick()
        // The UI is polled until both switches read off, because the clicks take effect
        // asynchronously.
        compose.waitUntil(10_000) { runCatching { switch(0).assertIsOff(); switch(2).assertIsOff() }.isSuccess }
        // A Menu button appearing shows that the navbar setting took effect on screen, not only in
        // the store.
        compose.waitFor(hasContentDescription("Menu"))
        // A separate StateManager reads back what the app wrote.
        val stored = StateManager(ApplicationProvider.getApplicationContext())
        runBlocking {
            assertFalse(stored.isDarkTheme.first())
            assertTrue(stored.isNavbarVisible.first())
            assertFalse(stored.antiCheatEnabled.first())
        }
        switch(1).performClick()
        // Turning the navbar off again must remove every Menu node.
        compose.waitUntil(10_000) { compose.onAllNodes(hasContentDescription("Menu")).fetchSemanticsNodes().isEmpty() }
        compose.clickText("Participant info")
        compose.waitForText("Participant Info")
    }

    @Test
    fun navbarReturnsToTheMenuAndCollapses() {
        // This runs after the rule has already launched the activity. The navbar must therefore
        // appear from the stored value changing, not only from a value read at start.
        runBlocking { StateManager(ApplicationProvider.getApplicationContext()).setNavbarVisibility(true) }
        compose.awaitMenu()
        compose.clickText("Settings")
        compose.clickText("Participant info")
        compose.onNodeWithContentDescription("Menu").performClick()
        compose.awaitMenu()
        // Because back finishes the activity here, Menu must have returned to the menu without
        // leaving Settings or Participant info beneath it.
        compose.pressBack()
        assertTrue(compose.activity.isFinishing)
    }

    @Test
    fun navbarCollapseHidesItsButtonsUntilExpanded() {
        runBlocking { StateManager(ApplicationProvider.getApplicationContext()).setNavbarVisibility(true) }
        compose.awaitMenu()
        compose.waitFor(hasContentDescription("Collapse"))
        compose.onNodeWithContentDescription("Collapse").performClick()
        compose.onNodeWithContentDescription("Menu").assertDoesNotExist()
        compose.onNodeWithContentDescription("Back").assertDoesNotExist()
        compose.onNodeWithContentDescription("Expand").performClick()
        compose.onNodeWithContentDescription("Menu").assertExists()
        compose.clickText("Settings")
        // With Settings open, two nodes carry the Back description, and the test clicks the second
        // one.
        compose.onAllNodesWithContentDescription("Back")[1].performClick()
        compose.awaitMenu()
    }
}
