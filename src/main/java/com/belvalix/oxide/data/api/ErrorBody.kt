package com.belvalix.oxide.data.api

import com.google.gson.annotations.SerializedName

/**
 * Gson target for error response JSON; either field is null when the server omits it.
 */
internal data class ErrorBody(
    @SerializedName("code") val code: String?,
    @SerializedName("message") val message: String?,
)
