/*
 * Builds the client's platform, device and integrity values; the token hashes the application id,
 * version name and device string again on every call.
 */
package com.belvalix.oxide.ui.component

import android.os.Build
import com.belvalix.oxide.BuildConfig
import java.security.MessageDigest

/**
 * The client identity that goes with every API request and the web app's fetches.
 */
object AnticheatBridge {
    fun getPlatform(): String = "android"

    fun getDeviceInfo(): String = "${Build.MANUFACTURER} ${Build.MODEL} (Android ${Build.VERSION.RELEASE})"

    /**
     * No attestation service exists, so the token is the SHA-256 of the app's identity and the device.
     */
    fun getIntegrityToken(): String {
        val identity = "${BuildConfig.APPLICATION_ID}|${BuildConfig.VERSION_NAME}|${getDeviceInfo()}"
        // Each of the 32 digest bytes becomes two lowercase hex digits, which gives the
        // 64-character value the tests check.
        return MessageDigest.getInstance("SHA-256").digest(identity.toByteArray())
            .joinToString("") { "%02x".format(it) }
    }
}
