/*
 * Generic JSON envelope that maps the keys code, msg and data, with data typed by T.
 */
package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

data class ApiResponse<T>(
    @SerializedName("code") val code: String,
    @SerializedName("msg") val msg: String,
    @SerializedName("data") val data: T
)
