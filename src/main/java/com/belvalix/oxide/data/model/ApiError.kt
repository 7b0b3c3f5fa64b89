/*
 * Error value pairing a code with an optional message, which defaults to null.
 */
package com.belvalix.oxide.data.model

data class ApiError(
    val code: String,
    val message: String? = null
)
