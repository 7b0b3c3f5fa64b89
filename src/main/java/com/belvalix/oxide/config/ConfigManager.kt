/*
 * Holds mutable app-wide settings; ApiManager rebuilds its Retrofit client when baseUrl changes.
 */
package com.belvalix.oxide.config

object ConfigManager {
    var isDev = false

    var baseUrl: String = "https://api.example/api/v1/"

    var webAppUrl: String = "https://web.example"
}
