/*
 * Session details parsed from JSON; the participant property holds the participant_id string, not
 * a ParticipantInfo object.
 */
package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

data class AttemptCreateResponse(
    @SerializedName("session_token") val sessionToken: String,
    @SerializedName("started_at") val startedAt: String,
    @SerializedName("participant_id") val participant: String,
    @SerializedName("alias") val alias: String
)
