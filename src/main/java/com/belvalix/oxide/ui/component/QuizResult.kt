package com.belvalix.oxide.ui.component

/**
 * The outcome of a submitted attempt, as QuizWebViewClient takes it from the submit response.
 */
data class QuizResult(
    val score: Double,
    val totalQuestions: Int,
    val answeredCount: Int,
    val timeTakenMs: Long,
    val rank: Int?,
    val alias: String?,
)
