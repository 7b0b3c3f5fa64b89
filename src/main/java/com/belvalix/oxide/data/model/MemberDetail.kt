package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * Represents the detailed information for a single identity (member).
 */
data class MemberDetail(
    /**
     * The unique identifier for the member (identity).
     */
    @SerializedName("id")
    val id: String,

    /**
     * The display name of the member.
     */
    @SerializedName("alias")
    val alias: String,

    /**
     * The email address of the member. Can be null.
     */
    @SerializedName("email")
    val email: String?,

    /**
     * The external identifier provided by the host application. Can be null.
     */
    @SerializedName("external_id")
    val externalId: String?,

    /**
     * The timestamp of when the member was created.
     */
    @SerializedName("created_at")
    val createdAt: String
)
