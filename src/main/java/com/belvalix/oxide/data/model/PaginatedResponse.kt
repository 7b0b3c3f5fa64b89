package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * A generic wrapper for paginated API responses.
 *
 * It contains a list of items (`results`) and a `pagination` object with metadata
 * such as the total number of items and pages.
 *
 * @param T The type of the items in the `results` list.
 */
data class PaginatedResponse<T>(
    /**
     * The list of items for the current page.
     */
    @SerializedName("results")
    val results: List<T>,

    /**
     * An object containing pagination metadata.
     */
    @SerializedName("pagination")
    val pagination: Pagination
)
