/*
 * Loads the native securelib library on first use and exposes two functions implemented in it.
 */
package com.belvalix.oxide

object NativeBridge {

    init {
        try {
            System.loadLibrary("securelib")
        } catch (e: UnsatisfiedLinkError) {
            e.printStackTrace()
        }
    }

    external fun d(): String

    external fun generateNonce(): String
}
