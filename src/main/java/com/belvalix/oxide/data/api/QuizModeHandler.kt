/*
 * Common contract for public and member quiz flows, so callers can fetch detail, create an attempt
 * and check its status without knowing which endpoints serve them.
 */
package com.belvalix.oxide.data.api

import com.belvalix.oxide.data.model.ApiResponse
import com.belvalix.oxide.data.model.AttemptCreateResponse
import com.belvalix.oxide.data.model.AttemptStatusResponse
import com.belvalix.oxide.data.model.QuizDetail

interface QuizModeHandler {
    val isPrivate: Boolean
    suspend fun getQuizDetail(quizId: String): ApiResponse<QuizDetail>
    suspend fun createAttempt(quizId: Int, alias: String): ApiResponse<AttemptCreateResponse>
    suspend fun getAttemptStatus(sessionToken: String): ApiResponse<AttemptStatusResponse>
}
