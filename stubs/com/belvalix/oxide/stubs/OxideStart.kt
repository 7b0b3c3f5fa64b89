// The start command's host: Robolectric stands in for the Android device. It starts the stub server,
// points ConfigManager at it, launches MainActivity, waits until the splash has given way to the menu
// and prints the texts on screen (the Compose semantics tree). It is run by name (see README), not with the tests.
package com.belvalix.oxide.stubs

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.belvalix.oxide.MainActivity
import com.belvalix.oxide.config.ConfigManager
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OxideStart {
    private val server = QuizStubServer()
    private val compose = createAndroidComposeRule<MainActivity>()
    private val stub = object : ExternalResource() {
        override fun before() {
            server.start()
            ConfigManager.baseUrl = server.baseUrl
            ConfigManager.webAppUrl = server.webAppUrl
            println("Stub server: ${server.webAppUrl}")
        }

        override fun after() = server.stop()
    }

    @get:Rule val rules: RuleChain = RuleChain.outerRule(stub).around(compose)

    @Test
    fun start() {
        compose.waitUntil(10_000) { compose.onAllNodes(hasText("Settings")).fetchSemanticsNodes().isNotEmpty() }
        println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
    }
}
