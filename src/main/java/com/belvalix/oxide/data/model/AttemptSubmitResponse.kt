package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * Represents the response from the attempt submission endpoint.
 * This data class captures the summary of a completed quiz attempt.
 */
data class AttemptSubmitResponse(
    /**
     * The server-assigned unique identifier for the attempt.
     */
    @SerializedName("attempt_id")
    val attemptId: String,

    /**
     * The ID of the quiz that was attempted.
     */
    @SerializedName("quiz_id")
    val quizId: Int,

    /**
     * The ID of the participant who made the attempt.
     */
    @SerializedName("participant_id")
    val participantId: String,

    /**
     * The display name of the participant. Can be null.
     */
    @SerializedName("alias")
    val alias: String?,

    /**
     * The total number of questions in the quiz.
     */
    @SerializedName("total_questions")
    val totalQuestions: Int,

    /**
     * The number of questions that the participant answered.
     */
    @SerializedName("answered_count")
    val answeredCount: Int,

    /**
     * The score achieved in the attempt.
     */
    @SerializedName("score")
    val score: Double,

    /**
     * The timestamp of when the attempt was submitted.
     */
    @SerializedName("submitted_at")
    val submittedAt: String,

    /**
     * The total time taken for the attempt in milliseconds.
     */
    @SerializedName("time_taken_ms")
    val timeTakenMs: Long,

    /**
     * The rank of the participant for this quiz. Can be null.
     */
    @SerializedName("rank")
    val rank: Int?
)
