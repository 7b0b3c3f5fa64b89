/*
 * Robolectric tests for the data and web layers: the headers ApiManager adds to requests, the
 * mapping of failures to ApiError codes, the WebView URL allowlist, and StateManager persistence
 * across instances. Requests go to the server held by StubRule, which records them so they can be
 * inspected.
 */
package com.belvalix.oxide

import android.content.Context
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.belvalix.oxide.config.ConfigManager
import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.QuizService
import com.belvalix.oxide.data.local.StateManager
import com.belvalix.oxide.data.local.dataStore
import com.belvalix.oxide.ui.component.WebViewAllowlist
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import retrofit2.HttpException
import retrofit2.Response

@RunWith(RobolectricTestRunner::class)
class ApiAndStateTest {
    @get:Rule val stub = StubRule()

    private val context: Context get() = ApplicationProvider.getApplicationContext()

    @Test
    fun everyRequestCarriesTheClientHeadersWithAFreshNonce() = runBlocking {
        val service = ApiManager.createService(QuizService::class.java)
        // Page 1 with size 10 comes back with ten results, so the call and the JSON parsing work
        // end to end.
        assertEquals(10, service.getPublicQuizzes(1, 10).data.results.size)
        service.getPublicQuizzes(2, 10)
        val headers = stub.server.requests.map { it.headers }
        assertEquals(2, headers.size)
        headers.forEach {
            assertEquals("android", it["x-oxide-platform"])
            assertEquals("true", it["x-oxide-client"])
            assertTrue(it["x-oxide-device"]!!.isNotBlank())
            // 64 characters is a hex SHA-256, matching AnticheatBridge's token; the nonce is only
            // checked for length here.
            assertEquals(64, it["x-oxide-integrity"]!!.length)
            assertEquals(32, it["x-oxide-nonce"]!!.length)
        }
        // Two requests must not share a nonce, so the header has to be generated for each request.
        assertNotEquals(headers[0]["x-oxide-nonce"], headers[1]["x-oxide-nonce"])
    }

    /**
     * Builds the HttpException that Retrofit raises for a failed call, with the given status and a
     * raw body that has no media type.
     */
    private fun httpError(code: Int, body: String) =
        HttpException(Response.error<Any>(code, body.toResponseBody(null)))

    @Test
    fun failuresMapToApiErrors() {
        // A 503 yields SERVER_ERROR even when the body carries its own code; the next lines show
        // that a 4xx body passes its code and message through.
        assertEquals("SERVER_ERROR", ApiManager.parseException(httpError(503, """{"code":"X","message":"y"}""")).code)
        val parsed = ApiManager.parseException(httpError(404, """{"code":"QZ-404","message":"Quiz not found"}"""))
        assertEquals("QZ-404", parsed.code)
        assertEquals("Quiz not found", parsed.message)
        // A JSON body without a code falls back to UNKNOWN_ERROR, while a body that is not JSON at
        // all gives PARSE_ERROR.
        assertEquals("UNKNOWN_ERROR", ApiManager.parseException(httpError(400, """{"message":"no code"}""")).code)
        assertEquals("PARSE_ERROR", ApiManager.parseException(httpError(400, "Bad request, not JSON")).code)
        // Transport failures map by exception type: an unknown host gives NETWORK_ERROR, a socket
        // timeout gives TIMEOUT_ERROR, and anything else gives UNKNOWN_ERROR.
        assertEquals("NETWORK_ERROR", ApiManager.parseException(UnknownHostException("api.example")).code)
        assertEquals("TIMEOUT_ERROR", ApiManager.parseException(SocketTimeoutException()).code)
        assertEquals("UNKNOWN_ERROR", ApiManager.parseException(IllegalStateException("boom")).code)
    }

    @Test
    fun allowlistChecksDomainPathAndMethod() {
        // ConfigManager is a process-wide singleton, so these assignments change the allowlist's
        // hosts for every test that runs afterwards.
        ConfigManager.webAppUrl = "https://web.example"
        ConfigManager.baseUrl = "https://api.example/api/v1/"
        // Allowed: GETs to the web app's quiz paths, POSTs under the API base path, and the
        // jsDelivr CDN. Refused: other hosts, other web paths, POSTs to pages, API paths outside
        // the base path, and DELETE.
        assertTrue(WebViewAllowlist.isUrlAllowed("https://web.example/public/3?session=t"))
        assertFalse(WebViewAllowlist.isUrlAllowed("https://evil.example/public/3"))
        assertFalse(WebViewAllowlist.isUrlAllowed("https://web.example/admin"))
        assertFalse(WebViewAllowlist.isUrlAllowed("https://web.example/public/3", "POST"))
        assertTrue(WebViewAllowlist.isUrlAllowed("https://api.example/api/v1/attempts/t/submit", "POST"))
        assertFalse(WebViewAllowlist.isUrlAllowed("https://api.example/public/3"))
        assertFalse(WebViewAllowlist.isUrlAllowed("https://api.example/api/v1/x", "DELETE"))
        assertTrue(WebViewAllowlist.isUrlAllowed("https://cdn.jsdelivr.net/npm/x.js"))

        // Plain http and ws to localhost are refused until isDev is set, then allowed, as is a
        // POST to 10.0.2.2.
        assertFalse(WebViewAllowlist.isUrlAllowed("http://localhost/public/1"))
        assertFalse(WebViewAllowlist.isUrlAllowed("ws://localhost/socket"))
        ConfigManager.isDev = true
        assertTrue(WebViewAllowlist.isUrlAllowed("http://localhost/public/1"))
        assertTrue(WebViewAllowlist.isUrlAllowed("ws://localhost/socket"))
        assertTrue(WebViewAllowlist.isUrlAllowed("http://10.0.2.2/@vite/client", "POST"))
        // Reset so that later tests run against the non-dev rules.
        ConfigManager.isDev = false

        // With the web app and the API on one host, both the page paths and the API paths are
        // still recognised.
        ConfigManager.webAppUrl = "https://one.example"
        ConfigManager.baseUrl = "https://one.example/api/v1/"
        assertTrue(WebViewAllowlist.isUrlAllowed("https://one.example/member/4"))
        assertTrue(WebViewAllowlist.isUrlAllowed("https://one.example/api/v1/attempts/t/answers", "POST"))
    }

    @Test
    fun stateSurvivesANewStateManager() = runBlocking {
        // Writes through one instance and reads through a second; both share the process-wide
        // dataStore, so this checks stored values rather than one object's memory.
        StateManager(context).apply {
            setDarkTheme(false)
            setNavbarVisibility(true)
            setAntiCheatEnabled(false)
            savePublicParticipant("p-1", "Bo")
            savePrivateParticipant("key", "m-1", "Ada", "ada@example.org", "ext-1")
            saveSessionToken("5", "public-token")
            saveSessionToken("5", "private-token", isPrivate = true)
        }
        val again = StateManager(context)
        assertFalse(again.isDarkTheme.first())
        assertTrue(again.isNavbarVisible.first())
        assertFalse(again.antiCheatEnabled.first())
        assertEquals("Bo", again.publicParticipant.first()?.alias)
        assertEquals("ext-1", again.privateParticipant.first()?.externalId)
        assertEquals("public-token", again.getSessionToken("5"))
        assertEquals("private-token", again.getSessionToken("5", isPrivate = true))
        // Tokens are kept per quiz and per public or private mode, so clearing the public token
        // for quiz 5 leaves the private one.
        again.clearSessionToken("5")
        assertNull(again.getSessionToken("5"))
        assertEquals("private-token", again.getSessionToken("5", isPrivate = true))

        // Resetting the public participant removes both the public and the local participant keys
        // and leaves the private participant intact.
        again.resetPublicParticipant()
        val stored = context.dataStore.data.first()
        assertNull(stored[stringPreferencesKey("public_participant_data")])
        assertNull(stored[stringPreferencesKey("local_participant_data")])
        assertEquals("m-1", again.privateParticipant.first()?.id)
    }
}
