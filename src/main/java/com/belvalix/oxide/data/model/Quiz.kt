package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

/**
 * A row of a quiz list.
 */
data class Quiz(
    @SerializedName("id") val id: String,
    @SerializedName("title") val title: String,
    @SerializedName("description") val description: String?,
    @SerializedName("level") val level: QuestionLevel?,
    @SerializedName("total_questions") val totalQuestions: Int
)
