/*
 * Drives a quiz WebView by mirroring page-load progress and main-frame errors into Compose states,
 * injecting scripts and filtering each resource request. At page start it patches fetch so calls
 * to /api/v1 carry platform, device and integrity headers taken from AnticheatBridge. At page
 * finish it pushes the current theme and installs a click handler that keeps navigation on member
 * or public quiz paths, sending external links to window.Android.openInBrowser. Requests are
 * checked against WebViewAllowlist first. POSTs to an attempt's submit endpoint are answered
 * locally after calling QuizService, with the outcome published to quizResultState or
 * submitErrorState.
 */
package com.belvalix.oxide.ui.component

import android.graphics.Bitmap
import android.util.Log
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.compose.runtime.MutableState

import com.belvalix.oxide.config.ConfigManager
import com.belvalix.oxide.data.api.QuizService

import kotlinx.coroutines.runBlocking

import org.json.JSONObject

/**
 * WebViewClient that intercepts submit requests and routes them through QuizService
 */
internal class QuizWebViewClient(
    private val isLoadingState: MutableState<Boolean>,
    private val errorMessageState: MutableState<String?>,
    private val isDarkTheme: Boolean,
    private val isPrivate: Boolean,
    private val quizResultState: MutableState<QuizResult?>,
    private val submitErrorState: MutableState<String?>,
    private val quizService: QuizService
) : WebViewClient() {

    /**
     * Marks the load as in progress and clears any earlier error before injecting, so a reload
     * does not keep showing a stale message.
     */
    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        Log.d("QuizWebView", "Page started: $url")
        isLoadingState.value = true
        errorMessageState.value = null

        // Patch fetch so that requests to /api/v1 carry the client headers
        val deviceInfo = AnticheatBridge.getDeviceInfo()
        val platform = AnticheatBridge.getPlatform()
        val integrityToken = AnticheatBridge.getIntegrityToken()

        // The __oxideFetchPatched flag stops a second run on the same window from wrapping fetch
        // again. Headers are rebuilt from init.headers, so the caller's own headers survive. A
        // Request object is matched by its url. The four values are spliced into the JS source as
        // single-quoted literals when the Kotlin template is built.
        val headerScript = """
            (function() {
                if (window.__oxideFetchPatched) return;
                window.__oxideFetchPatched = true;
                
                const originalFetch = window.fetch;
                window.fetch = function(input, init) {
                    init = init || {};
                    const headers = new Headers(init.headers || {});
                    
                    const url = typeof input === 'string' ? input : input.url;
                    if (url && url.includes('/api/v1')) {
                        headers.set('X-Oxide-Platform', '$platform');
                        headers.set('X-Oxide-Device', '$deviceInfo');
                        headers.set('X-Oxide-Client', 'true');
                        headers.set('X-Oxide-Integrity', '$integrityToken');
                    }
                    
                    init.headers = headers;
                    return originalFetch.call(this, input, init);
                };
            })();
        """.trimIndent()

        view?.evaluateJavascript(headerScript, null)
    }

    /**
     * Only the loading flag is reset here, so an error set by onReceivedError stays visible after
     * the page finishes.
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        Log.d("QuizWebView", "Page finished: $url")
        isLoadingState.value = false

        // Sync theme to web app: update <html data-theme="...">
        // Use a dedicated JS bridge when available, otherwise persist to localStorage.
        val theme = if (isDarkTheme) "dark" else "light"
        // The early return means the localStorage and data-theme writes happen only when the page
        // defines no setter. The try/catch keeps a storage failure from surfacing in the page.
        val themeScript = """
            (function () {
                try {
                    var t = '$theme';
                    if (window.__oxideSetTheme) {
                        window.__oxideSetTheme(t);
                        return;
                    }
                    localStorage.setItem('theme', t);
                    document.documentElement.setAttribute('data-theme', t);
                } catch (e) {
                    // ignore
                }
            })();
            """.trimIndent()
        view?.evaluateJavascript(themeScript, null)

        // Inject global navigation blocker - prevent leaving quiz pages
        val allowedPattern = if (isPrivate) "/\\/member\\/\\d+/" else "/\\/public\\/\\d+/"
        // Trimming the trailing slash lets isInternalLink match links such as origin + '/member/5'
        // even when the configured URL ends in '/'.
        val webAppOrigin = ConfigManager.webAppUrl.trimEnd('/')
        // allowedPattern is emitted as an unanchored JS regex literal, so a path like
        // /member/42/results also passes. The listener runs in the capture phase on document,
        // ahead of bubbling handlers on the link, so it can cancel the click. Only clicks on <a>
        // elements are checked. An external link is swallowed when window.Android.openInBrowser is
        // absent.
        val navBlockerScript = """
            (function() {
                if (window.__oxideNavBlocked) return;
                window.__oxideNavBlocked = true;
                
                const allowedPattern = $allowedPattern;
                const webAppOrigin = '$webAppOrigin';
                
                function isAllowedPath(url) {
                    if (!url) return false;
                    try {
                        const path = url.startsWith('http') ? new URL(url).pathname : url;
                        return allowedPattern.test(path);
                    } catch(e) {
                        return allowedPattern.test(url);
                    }
                }
                
                function isInternalLink(url) {
                    if (!url) return false;
                    try {
                        return url.startsWith(webAppOrigin) || url.startsWith('/');
                    } catch(e) {
                        return false;
                    }
                }
                
                document.addEventListener('click', function(e) {
                    const link = e.target.closest('a');
                    if (link && link.href) {
                        if (!isInternalLink(link.href)) {
                            // Open external links in browser
                            console.log('[Oxide] Opening external link:', link.href);
                            e.preventDefault();
                            e.stopPropagation();
                            if (window.Android && window.Android.openInBrowser) {
                                window.Android.openInBrowser(link.href);
                            }
                        } else if (!isAllowedPath(link.href)) {
                            // Block internal navigation to non-quiz pages
                            console.log('[Oxide] Blocked internal navigation:', link.href);
                            e.preventDefault();
                            e.stopPropagation();
                        }
                    }
                }, true);
            })();
        """.trimIndent()
        view?.evaluateJavascript(navBlockerScript, null)
    }

    /**
     * The WebView calls this off the UI thread for every resource, which is what lets
     * interceptSubmitRequest block on the network call. The allowlist check comes first, so a
     * blocked submit URL never reaches QuizService.
     */
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val url = request?.url?.toString() ?: return null
        // A request without a method counts as GET for both the allowlist and the submit check.
        val method = request.method ?: "GET"

        // Block requests that the allowlist rejects
        if (!WebViewAllowlist.isUrlAllowed(url, method)) {
            WebViewAllowlist.logSecurityEvent("BLOCKED_REQUEST", url, method)
            Log.w("QuizWebView", "BLOCKED: $method $url")
            // A null result would let the WebView load the resource, so answer with an empty 403
            return WebResourceResponse(
                "text/plain",
                "utf-8",
                403,
                "Forbidden",
                emptyMap(),
                ByteArray(0).inputStream()
            )
        }

        // Check if this is a submit attempt request
        if (url.contains("/api/v1/attempts/") && url.endsWith("/submit") && method == "POST") {
            // For example, POST .../api/v1/attempts/abc123/submit is caught. A GET to the same
            // URL, or a URL ending in /submit/, falls through to the default loader.
            Log.d("QuizWebView", "Intercepting submit request: $url")

            return interceptSubmitRequest(
                request,
                onResult = { quizResultState.value = it },
                onError = { submitErrorState.value = it }
            )
        }

        // The default implementation returns null, which lets the WebView fetch the resource
        // itself.
        return super.shouldInterceptRequest(view, request)
    }

    /**
     * Intercept submit POST request and route it through QuizService
     */
    private fun interceptSubmitRequest(
        request: WebResourceRequest,
        onResult: (QuizResult) -> Unit,
        onError: (String) -> Unit
    ): WebResourceResponse {
        val url = request.url.toString()
        // The token is the single path segment between /attempts/ and /submit:
        // .../attempts/abc123/submit yields abc123, while .../attempts//submit or
        // .../attempts/a/b/submit yield null.
        val attemptToken = Regex("""/attempts/([^/]+)/submit""").find(url)?.groupValues?.get(1)
        
        if (attemptToken == null) {
            // The failure goes both to the native UI through onError and to the page as a 400 JSON
            // body.
            onError("Invalid session token")
            return WebResourceResponse(
                "application/json",
                "utf-8",
                400,
                "Bad Request",
                mapOf("Content-Type" to "application/json"),
                "{\"code\":\"ERROR\",\"message\":\"Invalid session token\"}".toByteArray().inputStream()
            )
        }
        
        Log.d("QuizWebView", "Submitting attempt")
        
        return try {
            // This blocks the request thread until submitAttempt returns, so the WebView's
            // response can carry the server's code and message. The answers argument is an empty
            // map.
            val response = runBlocking {
                quizService.submitAttempt(attemptToken, mapOf())
            }
            
            Log.d("QuizWebView", "Submit response: code=${response.code}, data=${response.data}")
            
            // Parse result
            val submitResponse = response.data
            // When data is null, no QuizResult is published, but the page still receives a 200
            // carrying the server's code and msg.
            if (submitResponse != null) {
                val result = QuizResult(
                    score = submitResponse.score,
                    totalQuestions = submitResponse.totalQuestions,
                    answeredCount = submitResponse.answeredCount,
                    timeTakenMs = submitResponse.timeTakenMs,
                    rank = submitResponse.rank,
                    alias = submitResponse.alias
                )
                onResult(result)
            }
            
            // Return success response to WebView
            val responseJson = "{\"code\":${JSONObject.quote("${response.code}")},\"message\":${JSONObject.quote("${response.msg}")}}"
            // The status is always 200 whatever response.code holds. JSONObject.quote turns both
            // values into JSON strings, so code 0 with msg "ok" gives {"code":"0","message":"ok"},
            // and a null msg becomes "null".
            WebResourceResponse(
                "application/json",
                "utf-8",
                200,
                "OK",
                mapOf("Content-Type" to "application/json"),
                responseJson.toByteArray().inputStream()
            )
        } catch (e: Exception) {
            // Any exception from the service call or from building the result lands here. Its
            // message, or a default text when it is null, is reported through onError and returned
            // in a 500 body.
            Log.e("QuizWebView", "Error submitting attempt", e)
            val errorMsg = e.message ?: "Failed to submit quiz"
            onError(errorMsg)
            
            WebResourceResponse(
                "application/json",
                "utf-8",
                500,
                "Internal Error",
                mapOf("Content-Type" to "application/json"),
                "{\"code\":\"ERROR\",\"message\":${JSONObject.quote(errorMsg)}}".toByteArray().inputStream()
            )
        }
    }

    /**
     * Returning false lets the WebView load every top-level navigation itself. Restriction comes
     * only from the injected click handler and the request allowlist.
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        Log.d("QuizWebView", "URL loading: $url")
        return false
    }

    /**
     * Every failed request is logged, and refused connections get a distinct line that includes
     * the method and URL.
     */
    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?
    ) {
        super.onReceivedError(view, request, error)
        val errorDesc = error?.description?.toString() ?: "Unknown error"
        val method = request?.method ?: "unknown"
        val url = request?.url?.toString() ?: "unknown"
        
        // Log structured error information
        if (errorDesc.contains("ERR_CONNECTION_REFUSED")) {
            Log.e("QuizWebView", "CONNECTION_REFUSED: $method $url")
        } else {
            Log.e("QuizWebView", "Error loading page: $errorDesc")
        }
        
        // Only a main-frame failure sets the visible error and stops the loading indicator.
        // Failures of subresources such as images or scripts are only logged.
        if (request?.isForMainFrame == true) {
            errorMessageState.value = "Failed to load: $errorDesc"
            isLoadingState.value = false
        }
    }
}
