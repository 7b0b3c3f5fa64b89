/*
 * Request body for starting an attempt: quiz_id is required, while alias, access_code and
 * participant_id may be null.
 */
package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

data class AttemptRequest(
    @SerializedName("quiz_id") val quizId: Int,
    @SerializedName("alias") val alias: String?,
    @SerializedName("access_code") val accessCode: String?,
    @SerializedName("participant_id") val participantId: String?
)
