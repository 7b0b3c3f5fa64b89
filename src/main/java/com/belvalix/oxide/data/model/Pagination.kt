package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * Contains metadata for a paginated API response.
 * This data class corresponds to the `pagination` object in the API response.
 */
data class Pagination(
    /**
     * The total number of items available across all pages.
     */
    @SerializedName("totalItems")
    val totalItems: Int,

    /**
     * The total number of pages available.
     */
    @SerializedName("totalPages")
    val totalPages: Int,

    /**
     * The current page number.
     */
    @SerializedName("currentPage")
    val currentPage: Int,

    /**
     * The number of items per page.
     */
    @SerializedName("perPage")
    val perPage: Int
)
