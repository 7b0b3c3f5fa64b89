/*
 * Loads the quizzes of the stored private participant when the view model is created and on each
 * later loadQuizzes call. The list, a loading flag, an error and a credentials-needed flag are
 * exposed as read-only StateFlows. Each load reads the saved participant once. Without a usable
 * API key it only raises the credentials flag; otherwise it queries the member service and
 * publishes either the results or an error.
 */
package com.belvalix.oxide.ui.screens

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope

import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.MemberService
import com.belvalix.oxide.data.local.StateManager
import com.belvalix.oxide.data.model.ApiError
import com.belvalix.oxide.data.model.Quiz

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class PrivateQuizViewModel(application: Application) : AndroidViewModel(application) {
    private val memberService = ApiManager.createService(MemberService::class.java)
    private val stateManager = StateManager(application)

    private val _quizzes = MutableStateFlow<List<Quiz>>(emptyList())
    val quizzes: StateFlow<List<Quiz>> = _quizzes.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    private val _error = MutableStateFlow<ApiError?>(null)
    val error: StateFlow<ApiError?> = _error.asStateFlow()
    private val _needsCredentials = MutableStateFlow(false)
    val needsCredentials: StateFlow<Boolean> = _needsCredentials.asStateFlow()

    init {
        // Starts the first load right away, so observers see loading state from construction.
        loadQuizzes()
    }

    fun loadQuizzes() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            _needsCredentials.value = false

            // first() takes one snapshot of the stored participant, so later changes to it do not
            // trigger a reload.
            val privateParticipant = stateManager.privateParticipant.first()
            val apiKey = privateParticipant?.apiKey
            // A null participant, a null key and a whitespace-only key all count as missing
            // credentials.
            if (apiKey.isNullOrBlank()) {
                _needsCredentials.value = true
                _isLoading.value = false
                return@launch
            }

            try {
                val response = memberService.getMemberQuizzes(apiKey)
                val data = response.data
                if (data != null) {
                    // Only a successful load replaces the list, so earlier quizzes stay visible
                    // after a failure.
                    _quizzes.value = data.results
                } else {
                    _error.value = ApiError(response.code, response.msg)
                }
            } catch (exception: Exception) {
                _error.value = ApiManager.parseException(exception)
            } finally {
                _isLoading.value = false
            }
        }
    }
}
