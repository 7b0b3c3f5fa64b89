/*
 * Snapshot of one attempt parsed from JSON: its ids, session token, progress counts and timing.
 */
package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * answeredCount and totalQuestions are separate counts; submittedAt, score and timeTakenMs
 * (milliseconds, per its JSON name) are nullable.
 */
data class AttemptStatusResponse(
    @SerializedName("attempt_id") val attemptId: String,
    @SerializedName("quiz_id") val quizId: Int,
    @SerializedName("session_token") val sessionToken: String,
    @SerializedName("participant") val participant: ParticipantInfo?,
    @SerializedName("total_questions") val totalQuestions: Int,
    @SerializedName("answered_count") val answeredCount: Int,
    @SerializedName("started_at") val startedAt: String,
    @SerializedName("submitted_at") val submittedAt: String?,
    @SerializedName("score") val score: Double?,
    @SerializedName("time_taken_ms") val timeTakenMs: Long?
)
