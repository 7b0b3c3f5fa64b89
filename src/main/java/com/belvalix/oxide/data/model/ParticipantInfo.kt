package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * Holds basic information about the participant of a quiz attempt.
 */
data class ParticipantInfo(
    /**
     * The unique identifier of the participant.
     */
    @SerializedName("id")
    val id: String,

    /**
     * The participant's alias or username. Can be null.
     */
    @SerializedName("alias")
    val alias: String?,

    /**
     * The type of participant.
     */
    @SerializedName("type")
    val type: String
)
