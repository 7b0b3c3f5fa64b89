package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * Represents the details sent to the API to create a new quiz attempt.
 */
data class MemberAttemptRequest(
    /**
     * The unique ID of the participant who is making the attempt.
     */
    @SerializedName("participant_id")
    val participantId: String,

    /**
     * The unique ID of the quiz to be attempted.
     */
    @SerializedName("quiz_id")
    val quizId: Int
)
