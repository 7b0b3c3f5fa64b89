/*
 * Routes the web page's console output to Logcat under the QuizWebView-JS tag, with its level,
 * message, source and line, and returns true to mark each message handled.
 */
package com.belvalix.oxide.ui.component

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Chrome client for console logging
 */
internal class QuizWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            Log.d("QuizWebView-JS", "${it.messageLevel()}: ${it.message()} [${it.sourceId()}:${it.lineNumber()}]")
        }
        return true
    }
}
