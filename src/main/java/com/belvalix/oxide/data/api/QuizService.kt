/*
 * Retrofit endpoints for public quizzes and attempts, sent with no api key header; once an attempt
 * exists, its session token addresses it in the path.
 */
package com.belvalix.oxide.data.api

import com.belvalix.oxide.data.model.ApiResponse
import com.belvalix.oxide.data.model.AttemptCreateResponse
import com.belvalix.oxide.data.model.AttemptRequest
import com.belvalix.oxide.data.model.AttemptStatusResponse
import com.belvalix.oxide.data.model.AttemptSubmitResponse
import com.belvalix.oxide.data.model.PaginatedResponse
import com.belvalix.oxide.data.model.Quiz
import com.belvalix.oxide.data.model.QuizDetail
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface QuizService {
    @GET("quizzes/public")
    suspend fun getPublicQuizzes(
        @Query("page") page: Int,
        @Query("per_page") perPage: Int,
    ): ApiResponse<PaginatedResponse<Quiz>>

    @GET("quizzes/{id}/public")
    suspend fun getPublicQuizDetail(
        @Path("id") id: String,
    ): ApiResponse<QuizDetail>

    /**
     * Only PublicQuizHandler calls this; member attempts are created through MemberService
     * instead.
     */
    @POST("attempts")
    suspend fun createAttempt(
        @Body body: AttemptRequest,
    ): ApiResponse<AttemptCreateResponse>

    /**
     * Both quiz handlers use this one status endpoint.
     */
    @GET("attempts/{sessionToken}")
    suspend fun getAttemptStatus(
        @Path("sessionToken") sessionToken: String,
    ): ApiResponse<AttemptStatusResponse>

    /**
     * Answers go out as a flat JSON object of string keys and string values, so callers must turn
     * any other answer type into a string first.
     */
    @POST("attempts/{sessionToken}/submit")
    suspend fun submitAttempt(
        @Path("sessionToken") sessionToken: String,
        @Body body: Map<String, String>,
    ): ApiResponse<AttemptSubmitResponse>
}
