/*
 * Retrofit endpoints for member calls, each sent with an x-api-key header supplied by the caller
 * rather than by the interceptor. Paths are relative to the configured base URL.
 */
package com.belvalix.oxide.data.api

import com.belvalix.oxide.data.model.ApiResponse
import com.belvalix.oxide.data.model.AttemptCreateResponse
import com.belvalix.oxide.data.model.MemberAttemptRequest
import com.belvalix.oxide.data.model.MemberDetail
import com.belvalix.oxide.data.model.PaginatedResponse
import com.belvalix.oxide.data.model.Quiz
import com.belvalix.oxide.data.model.QuizDetail
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface MemberService {
    @GET("members/{participantId}/client")
    suspend fun getMemberDetails(
        @Path("participantId") participantId: String,
        @Header("x-api-key") apiKey: String,
    ): ApiResponse<MemberDetail>

    /**
     * page and perPage default to 1 and 10, so callers may omit them; they go out as the page and
     * per_page query parameters.
     */
    @GET("members/quizzes")
    suspend fun getMemberQuizzes(
        @Header("x-api-key") apiKey: String,
        @Query("page") page: Int = 1,
        @Query("per_page") perPage: Int = 10,
    ): ApiResponse<PaginatedResponse<Quiz>>

    @GET("quizzes/{id}/client")
    suspend fun getPrivateQuizDetail(
        @Path("id") id: String,
        @Header("x-api-key") apiKey: String,
    ): ApiResponse<QuizDetail>

    /**
     * The request body carries the participant id and quiz id, and no alias.
     */
    @POST("members/attempts")
    suspend fun createPrivateAttempt(
        @Header("x-api-key") apiKey: String,
        @Body request: MemberAttemptRequest,
    ): ApiResponse<AttemptCreateResponse>
}
