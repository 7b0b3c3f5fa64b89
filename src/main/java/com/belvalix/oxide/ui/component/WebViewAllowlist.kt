/*
 * Decides whether a WebView request may go ahead by parsing its URL with Uri and checking host,
 * path and HTTP method against tables built from ConfigManager's two URLs, a fixed CDN host and,
 * in dev mode, the loopback hosts. isUrlAllowed runs its checks in a fixed order: the dev
 * WebSocket shortcut, the domain set, the per-host path patterns, the dev Vite exception, then the
 * method map. The domain set and path map are rebuilt from ConfigManager on every read, so a
 * config change applies to the next call. Every path and method check uses matchesPattern.
 */
package com.belvalix.oxide.ui.component

import android.net.Uri
import android.util.Log
import com.belvalix.oxide.config.ConfigManager

/**
 * WebView Security Allowlist System
 *
 * Maintainable security layer for WebView URL validation using Android's Uri API.
 *
 * ## Rules:
 * - ws:// and wss:// skip the path and method checks in DEV when the domain is whitelisted
 * - Domain must exist in allowed list
 * - Path must match allowed patterns
 * - DEV mode allows Vite resources regardless of the HTTP method
 * - Method must be allowed for the path
 */
object WebViewAllowlist {

    private const val TAG = "WebViewAllowlist"

    // --------------------------- DOMAINS ---------------------------

    private val allowedDomains: Set<String>
        get() = mutableSetOf<String>().apply {
            // Each read builds a fresh set; hosts are lowercased, and a URL with no host or one
            // that fails to parse adds nothing.
            extractDomain(ConfigManager.webAppUrl)?.let { add(it) }
            extractDomain(ConfigManager.baseUrl)?.let { add(it) }
            add("cdn.jsdelivr.net")

            if (isDevEnvironment()) {
                add("localhost")
                add("10.0.2.2")
                add("127.0.0.1")
            }
        }

    private fun extractDomain(url: String): String? = try {
        Uri.parse(url).host?.lowercase()
    } catch (e: Exception) {
        Log.e(TAG, "Failed to extract domain from: $url", e)
        null
    }

    private fun isDevEnvironment(): Boolean = ConfigManager.isDev

    private fun getWebAppDomain(): String? = extractDomain(ConfigManager.webAppUrl)
    private fun getApiDomain(): String? = extractDomain(ConfigManager.baseUrl)

    // --------------------------- PATHS ---------------------------

    private val webAppPaths = setOf(
        "/public/*", "/member/*",
        "/api/v1/attempts/*",
        "/assets/*", "/css/*", "/js/*", "/fonts/*", "/images/*", "/favicon.ico",
        "/_nuxt/*", "/__nuxt_error", "/_payload.json", "/_ipx/*"
    )

    private val viteDevPaths = setOf(
        "/@vite/*", "/@id/*", "/@fs/*",
        "/node_modules/*", "/__vite_ping", "/@react-refresh"
    )

    private val apiPaths = setOf("/api/v1/*")
    private val cdnPaths = setOf("/*")

    // --------------------------- METHODS ---------------------------

    private val allowedMethods: Map<String, Set<String>> = mapOf(
        "GET" to setOf(
            "/public/*", "/member/*", "/api/v1/*",
            "/assets/*", "/css/*", "/js/*", "/fonts/*", "/images/*", "/favicon.ico",
            "/_nuxt/*", "/__nuxt_error", "/_payload.json", "/_ipx/*",
            "/npm/*", "/gh/*", "/*",
            "/@vite/*", "/@id/*", "/@fs/*",
            "/node_modules/*", "/__vite_ping", "/@react-refresh"
        ),
        "POST" to setOf("/api/v1/*"),
        "PUT" to setOf("/api/v1/*"),
        "PATCH" to setOf("/api/v1/*"),
        "OPTIONS" to setOf("/api/v1/*")
    )

    // --------------------------- PATH FILTERING ---------------------------

    private fun getAllowedPaths(): Map<String, Set<String>> {
        val result = mutableMapOf<String, Set<String>>()

        // In dev mode the web app host also gets the Vite paths.
        val allowedPaths = if (isDevEnvironment()) webAppPaths + viteDevPaths else webAppPaths

        val webAppDomain = getWebAppDomain()
        val apiDomain = getApiDomain()

        // When both URLs share a host, the path sets are merged; otherwise the API assignment in
        // the else branch would replace the web app paths for that host.
        if (webAppDomain != null && apiDomain != null && webAppDomain == apiDomain) {
            result[webAppDomain] = allowedPaths + apiPaths
        } else {
            webAppDomain?.let { result[it] = allowedPaths }
            apiDomain?.let { result[it] = apiPaths }
        }

        result["cdn.jsdelivr.net"] = cdnPaths

        // These entries overwrite any web app or API entry for the same loopback host, e.g. when
        // webAppUrl points at localhost.
        if (isDevEnvironment()) {
            val devPaths = webAppPaths + apiPaths + viteDevPaths
            result["localhost"] = devPaths
            result["10.0.2.2"] = devPaths
            result["127.0.0.1"] = devPaths
        }

        return result
    }

    // --------------------------- URL VALIDATION ---------------------------

    /**
     * Validates a URL and HTTP method against the allowlist
     */
    fun isUrlAllowed(url: String, method: String = "GET"): Boolean {
        return try {
            val uri = Uri.parse(url)
            val scheme = uri.scheme?.lowercase()
            // URLs without a host are rejected outright.
            val host = uri.host?.lowercase() ?: return false
            // A missing path is treated as the root.
            val path = uri.path ?: "/"

            // 1. In DEV, ws/wss to a whitelisted domain skip the remaining checks
            if ((scheme == "ws" || scheme == "wss") && isDevEnvironment() &&
                allowedDomains.contains(host)
            ) {
                return true
            }

            // 2. Domain whitelist
            if (!allowedDomains.contains(host)) {
                Log.w(TAG, "Blocked domain: $host")
                return false
            }

            // 3. Path allowlist
            val allowedPathsForDomain = getAllowedPaths()[host] ?: return false.also {
                Log.w(TAG, "No path patterns for domain: $host")
            }

            if (!allowedPathsForDomain.any { matchesPattern(path, it) }) {
                Log.w(TAG, "Blocked path: $path on domain: $host")
                return false
            }

            // 4. DEV exception: allow Vite resources for any method
            if (isDevEnvironment() && viteDevPaths.any { matchesPattern(path, it) }) {
                return true
            }

            // 5. Method filter
            val methodPaths = allowedMethods[method.uppercase()] ?: return false
            if (!methodPaths.any { matchesPattern(path, it) }) {
                Log.w(TAG, "Blocked method: $method for path: $path")
                return false
            }

            true
        } catch (e: Exception) {
            Log.e(TAG, "Error parsing URL: $url", e)
            false
        }
    }

    /**
     * Validates domain only (useful for redirects)
     */
    fun isDomainAllowed(domain: String?): Boolean {
        // Null gives false; the comparison ignores case.
        return domain?.lowercase()?.let { allowedDomains.contains(it) } ?: false
    }

    /**
     * Matches the allowlist patterns
     */
    private fun matchesPattern(path: String, pattern: String): Boolean {
        return when {
            // Exact match, e.g. "/favicon.ico".
            pattern == path -> true
            pattern.endsWith("*") -> path.startsWith(pattern.dropLast(1))
            pattern.contains("*") -> {
                // Each star becomes ".*", and the whole path must match the resulting regex.
                val regex = pattern.replace("*", ".*").replace("/", "\\/").toRegex()
                regex.matches(path)
            }
            else -> false
        }
    }

    /**
     * Logs WebView security event
     */
    fun logSecurityEvent(event: String, url: String, method: String? = null) {
        // The method segment appears only when a method is given.
        val message = if (method != null) "Security Event: $event | Method: $method | URL: $url"
        else "Security Event: $event | URL: $url"
        Log.w(TAG, message)
    }
}
