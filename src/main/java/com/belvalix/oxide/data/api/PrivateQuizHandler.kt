/*
 * Runs the quiz flow for member quizzes. Quiz detail and attempt creation go through member
 * endpoints with the stored api key. The attempt status lookup uses the same public endpoint as
 * PublicQuizHandler.
 */
package com.belvalix.oxide.data.api

import com.belvalix.oxide.data.model.ApiResponse
import com.belvalix.oxide.data.model.AttemptCreateResponse
import com.belvalix.oxide.data.model.AttemptStatusResponse
import com.belvalix.oxide.data.model.MemberAttemptRequest
import com.belvalix.oxide.data.model.QuizDetail

class PrivateQuizHandler(
    private val quizService: QuizService,
    private val memberService: MemberService,
    private val apiKey: String,
    private val participantId: String,
) : QuizModeHandler {
    override val isPrivate = true

    override suspend fun getQuizDetail(quizId: String): ApiResponse<QuizDetail> {
        return memberService.getPrivateQuizDetail(quizId, apiKey)
    }

    /**
     * alias is ignored here; the attempt is tied to the stored participantId instead.
     */
    override suspend fun createAttempt(quizId: Int, alias: String): ApiResponse<AttemptCreateResponse> {
        val request = MemberAttemptRequest(participantId, quizId)
        return memberService.createPrivateAttempt(apiKey, request)
    }

    /**
     * Needs only the session token, with no api key.
     */
    override suspend fun getAttemptStatus(sessionToken: String): ApiResponse<AttemptStatusResponse> {
        return quizService.getAttemptStatus(sessionToken)
    }
}
