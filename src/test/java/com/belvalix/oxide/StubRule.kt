/*
 * A JUnit rule that gives each test its own stub server on a free port and an emptied DataStore,
 * and stops the server afterwards.
 */
package com.belvalix.oxide

import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ApplicationProvider
import com.belvalix.oxide.config.ConfigManager
import com.belvalix.oxide.data.local.dataStore
import com.belvalix.oxide.stubs.QuizStubServer
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

/**
 * Starts the stub server, points ConfigManager at it and empties the stored state, before the app starts.
 */
class StubRule : ExternalResource() {
    /**
     * This is set in before(); reading it before the rule has run throws.
     */
    lateinit var server: QuizStubServer

    override fun before() {
        server = QuizStubServer().start()
        ConfigManager.baseUrl = server.baseUrl
        ConfigManager.webAppUrl = server.webAppUrl
        ConfigManager.isDev = false
        runBlocking { ApplicationProvider.getApplicationContext<android.content.Context>().dataStore.edit { it.clear() } }
    }

    override fun after() = server.stop()
}
