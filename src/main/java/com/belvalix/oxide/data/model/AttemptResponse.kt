/*
 * Session token and start time from JSON, plus an optional nested ParticipantInfo object rather
 * than an id.
 */
package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

data class AttemptResponse(
    @SerializedName("session_token") val sessionToken: String,
    @SerializedName("started_at") val startedAt: String,
    @SerializedName("participant") val participant: ParticipantInfo?
)
