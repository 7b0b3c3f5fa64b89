/*
 * Builds the shared HTTP stack and turns failures into ApiError values. Every request passes first
 * through a header interceptor and then through a body logger. One OkHttpClient backs a Retrofit
 * instance that is rebuilt whenever ConfigManager.baseUrl differs from the URL it was built with.
 * Callers get services from createService and map caught exceptions with parseException.
 */
package com.belvalix.oxide.data.api

import com.google.gson.Gson
import com.belvalix.oxide.NativeBridge
import com.belvalix.oxide.config.ConfigManager
import com.belvalix.oxide.data.model.ApiError
import com.belvalix.oxide.ui.component.AnticheatBridge
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object ApiManager {

    private var retrofit: Retrofit? = null

    /**
     * Logs full request and response bodies but hides the x-api-key header value in the log.
     */
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BODY
        redactHeader("x-api-key")
    }

    // Attaches the client identification and integrity headers to every request
    private val oxideHeadersInterceptor = Interceptor { chain ->
        val originalRequest = chain.request()

        // Interceptors run in the order they were added, so these headers appear in the logger's
        // output. Every value is fetched again on each request, so each call carries a new nonce.
        val requestBuilder = originalRequest.newBuilder()
            .addHeader("X-Oxide-Platform", AnticheatBridge.getPlatform())
            .addHeader("X-Oxide-Device", AnticheatBridge.getDeviceInfo())
            .addHeader("X-Oxide-Client", "true")
            .addHeader("X-Oxide-Integrity", AnticheatBridge.getIntegrityToken())
            .addHeader("X-Oxide-Nonce", NativeBridge.generateNonce())

        chain.proceed(requestBuilder.build())
    }

    val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(oxideHeadersInterceptor)
        .addInterceptor(loggingInterceptor)
        .build()

    fun getClient(): Retrofit {
        // A change to ConfigManager.baseUrl takes effect on the next getClient call, but services
        // created earlier keep the old instance.
        if (retrofit == null || retrofit?.baseUrl()?.toString() != ConfigManager.baseUrl) {
            retrofit = Retrofit.Builder()
                .baseUrl(ConfigManager.baseUrl)
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
        }
        return retrofit!!
    }

    fun <T> createService(serviceClass: Class<T>): T {
        return getClient().create(serviceClass)
    }

    fun parseApiError(e: HttpException): ApiError {
        return try {
            val code = e.code()
            // 5xx responses get a fixed message without reading the body. For other codes, a 404
            // with body {"code":"NOT_FOUND"} keeps NOT_FOUND, and a body without a code gives
            // UNKNOWN_ERROR.
            if (code in 500..599) return ApiError("SERVER_ERROR", "Something went wrong with the server")
            val errorBody = e.response()?.errorBody()?.string()
            if (errorBody != null) {
                val parsed = Gson().fromJson(errorBody, ErrorBody::class.java)
                ApiError(code = parsed.code ?: "UNKNOWN_ERROR", message = parsed.message)
            } else {
                ApiError(code = "UNKNOWN_ERROR", message = e.message())
            }
        } catch (ex: Exception) {
            // Malformed JSON or a failed body read lands here and keeps the HTTP status message.
            ApiError(code = "PARSE_ERROR", message = e.message())
        }
    }

    fun parseException(e: Exception): ApiError {
        return when (e) {
            is HttpException -> parseApiError(e)
            is UnknownHostException -> ApiError(code = "NETWORK_ERROR", message = "No internet connection")
            is SocketTimeoutException -> ApiError(code = "TIMEOUT_ERROR", message = "Request timed out")
            else -> ApiError(code = "UNKNOWN_ERROR", message = e.message)
        }
    }
}
