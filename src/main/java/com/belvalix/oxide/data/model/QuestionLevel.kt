/*
 * Question difficulty levels, which Gson maps to and from lowercase JSON strings.
 */
package com.belvalix.oxide.data.model

import com.google.gson.annotations.SerializedName

enum class QuestionLevel {
    @SerializedName("easy")
    EASY,
    @SerializedName("medium")
    MEDIUM,
    @SerializedName("hard")
    HARD
}
