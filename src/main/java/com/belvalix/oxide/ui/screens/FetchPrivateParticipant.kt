/*
 * Looks up a member by the trimmed participant id and API key and stores the returned details
 * together with that key. Loading and errors are reported through the Compose states passed in.
 */
package com.belvalix.oxide.ui.screens

import androidx.compose.runtime.MutableState

import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.MemberService
import com.belvalix.oxide.data.local.StateManager
import com.belvalix.oxide.data.model.ApiError

suspend fun fetchPrivateParticipant(
    memberService: MemberService,
    stateManager: StateManager,
    isLoading: MutableState<Boolean>,
    error: MutableState<ApiError?>,
    participantId: MutableState<String>,
    apiKey: MutableState<String>
) {
    try {
        isLoading.value = true
        // Clears any earlier error so that a successful retry shows none.
        error.value = null

        try {
            val id = participantId.value.trim()
            val key = apiKey.value.trim()
            val response = memberService.getMemberDetails(id, key)
            val member = response.data
            // A response without data counts as a failure and carries the response code and
            // message.
            if (member != null) {
                stateManager.savePrivateParticipant(
                    key,
                    member.id,
                    member.alias,
                    member.email,
                    member.externalId
                )
            } else {
                error.value = ApiError(response.code, response.msg)
            }
        } catch (exception: Exception) {
            error.value = ApiManager.parseException(exception)
        }
    } finally {
        // Runs on every exit path, including cancellation, so the loading flag is cleared.
        isLoading.value = false
    }
}
