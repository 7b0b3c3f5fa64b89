/*
 * Runs the quiz flow for public quizzes through QuizService alone, with no api key; participantId
 * may be null.
 */
package com.belvalix.oxide.data.api

import com.belvalix.oxide.data.model.ApiResponse
import com.belvalix.oxide.data.model.AttemptCreateResponse
import com.belvalix.oxide.data.model.AttemptRequest
import com.belvalix.oxide.data.model.AttemptStatusResponse
import com.belvalix.oxide.data.model.QuizDetail

class PublicQuizHandler(
    private val quizService: QuizService,
    private val participantId: String?,
) : QuizModeHandler {
    override val isPrivate = false

    override suspend fun getQuizDetail(quizId: String): ApiResponse<QuizDetail> {
        return quizService.getPublicQuizDetail(quizId)
    }

    override suspend fun createAttempt(quizId: Int, alias: String): ApiResponse<AttemptCreateResponse> {
        // Fills the request by position: the quiz id, the alias passed in, null for the third
        // field, and the participant id, which stays null when none was given.
        val request = AttemptRequest(quizId, alias, null, participantId)
        return quizService.createAttempt(request)
    }

    override suspend fun getAttemptStatus(sessionToken: String): ApiResponse<AttemptStatusResponse> {
        return quizService.getAttemptStatus(sessionToken)
    }
}
