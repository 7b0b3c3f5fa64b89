package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * antiCheatClient is null when the quiz leaves exam mode to the app's setting.
 */
data class QuizDetail(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String?,
    @SerializedName("level") val level: QuestionLevel?,
    @SerializedName("total_questions") val totalQuestions: Int,
    @SerializedName("anti_cheat_client") val antiCheatClient: Boolean?
)
