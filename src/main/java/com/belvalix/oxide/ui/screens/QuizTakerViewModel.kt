/*
 * Backs a quiz-taking screen: loadQuiz picks a public or private mode handler, checks any stored
 * session token for the quiz, then fetches the quiz detail, while startQuiz creates an attempt and
 * finishQuiz submits it. The handler chosen by loadQuiz is shared by later calls, so loadQuiz must
 * finish successfully before startQuiz, because startQuiz and validateSessionToken both
 * dereference it with !!. A session token lives in two places, the sessionToken flow and
 * StateManager storage keyed by quiz id and privacy mode, and each method updates both or only one
 * on purpose. The UI reads the public StateFlows, and only the private backing flows are written.
 */
package com.belvalix.oxide.ui.screens

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvalix.oxide.data.api.ApiManager
import com.belvalix.oxide.data.api.MemberService
import com.belvalix.oxide.data.api.PrivateQuizHandler
import com.belvalix.oxide.data.api.PublicQuizHandler
import com.belvalix.oxide.data.api.QuizModeHandler
import com.belvalix.oxide.data.api.QuizService
import com.belvalix.oxide.data.local.StateManager
import com.belvalix.oxide.data.model.ApiError
import com.belvalix.oxide.data.model.AttemptStatusCode
import com.belvalix.oxide.data.model.LocalParticipant
import com.belvalix.oxide.data.model.QuizDetail
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import retrofit2.HttpException

class QuizTakerViewModel(application: Application) : AndroidViewModel(application) {

    private val quizService = ApiManager.createService(QuizService::class.java)
    private val memberService = ApiManager.createService(MemberService::class.java)

    private val stateManager = StateManager(application)

    /**
     * Set by each loadQuiz call, and null before the first load or when private credentials are
     * missing.
     */
    private var handler: QuizModeHandler? = null

    private val _isPrivate = MutableStateFlow(false)
    val isPrivate: StateFlow<Boolean> = _isPrivate.asStateFlow()

    private val _quiz = MutableStateFlow<QuizDetail?>(null)
    val quiz: StateFlow<QuizDetail?> = _quiz.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _error = MutableStateFlow<ApiError?>(null)
    val error: StateFlow<ApiError?> = _error.asStateFlow()

    private val _localParticipant = MutableStateFlow<LocalParticipant?>(null)
    val localParticipant: StateFlow<LocalParticipant?> = _localParticipant.asStateFlow()

    private var participantCollectorJob: Job? = null

    private val _isAttemptStarted = MutableStateFlow(false)
    val isAttemptStarted: StateFlow<Boolean> = _isAttemptStarted.asStateFlow()

    private val _sessionToken = MutableStateFlow<String?>(null)
    val sessionToken: StateFlow<String?> = _sessionToken.asStateFlow()

    /**
     * Has no public accessor; loadQuiz, validateSessionToken and clearCachedSession write it.
     */
    private val _sessionStatus = MutableStateFlow(SessionStatus.NONE)

    private val _sessionMessage = MutableStateFlow<String?>(null)
    val sessionMessage: StateFlow<String?> = _sessionMessage.asStateFlow()

    private val _antiCheatRequired = MutableStateFlow(false)
    val antiCheatRequired: StateFlow<Boolean> = _antiCheatRequired.asStateFlow()

    private val _antiCheatActive = MutableStateFlow(false)
    val antiCheatActive: StateFlow<Boolean> = _antiCheatActive.asStateFlow()

    /**
     * Blocks a second finishQuiz call until the first submission request has ended.
     */
    private var isSubmitting = false

    /**
     * Resets the error and session state first so nothing from a previous quiz stays visible.
     * isPrivateMode also chooses the participant flow and the token storage slot.
     */
    fun loadQuiz(id: String, isPrivateMode: Boolean = false) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            _isPrivate.value = isPrivateMode
            _sessionStatus.value = SessionStatus.NONE
            _sessionMessage.value = null

            // A null handler is possible only in private mode, and it ends the load with a
            // NO_CREDENTIALS error before any request is made.
            handler = createHandler(isPrivateMode)

            if (handler == null) {
                _error.value = ApiError(
                    "NO_CREDENTIALS",
                    "Private participant credentials not configured",
                )
                _isLoading.value = false
                return@launch
            }

            collectParticipant(isPrivateMode)

            try {
                // The stored token is checked before the detail fetch, so the session status is
                // already known when the quiz appears. validateSessionToken catches its own
                // exceptions, so a failed check does not stop the fetch.
                val cachedToken = stateManager.getSessionToken(id, isPrivateMode)
                if (cachedToken != null) {
                    validateSessionToken(cachedToken, id)
                }

                val response = handler!!.getQuizDetail(id)

                response.data?.let {
                    _quiz.value = it
                    // The quiz's own antiCheatClient flag wins, and the stored setting is used
                    // only when that flag is null; for example, a quiz flag of false with a stored
                    // true gives not required.
                    val configAntiCheat = stateManager.antiCheatEnabled.first()
                    _antiCheatRequired.value = it.antiCheatClient ?: configAntiCheat
                } ?: run {
                    _error.value = ApiError(response.code, response.msg)
                }
            } catch (e: Exception) {
                // Reached when reading the stored token or fetching the detail throws.
                _error.value = ApiManager.parseException(e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Both values must be non-blank for a private handler; a saved participant with an apiKey but
     * a blank id still gives null.
     */
    private suspend fun createHandler(isPrivateMode: Boolean): QuizModeHandler? {
        return if (isPrivateMode) {
            val privateParticipant = stateManager.privateParticipant.first()
            val apiKey = privateParticipant?.apiKey
            val participantId = privateParticipant?.id

            if (!apiKey.isNullOrBlank() && !participantId.isNullOrBlank()) {
                PrivateQuizHandler(quizService, memberService, apiKey, participantId)
            } else {
                null
            }
        } else {
            val publicParticipant = stateManager.publicParticipant.first()
            // The public handler is built even when no public participant has been saved yet, in
            // which case the id is null.
            PublicQuizHandler(quizService, publicParticipant?.id)
        }
    }

    private fun collectParticipant(isPrivateMode: Boolean) {
        // Cancelling the previous collector keeps a collector left from an earlier mode from
        // continuing to overwrite _localParticipant.
        participantCollectorJob?.cancel()
        participantCollectorJob = viewModelScope.launch {
            val flow = if (isPrivateMode) {
                stateManager.privateParticipant
            } else {
                stateManager.publicParticipant
            }
            flow.collect { participant ->
                _localParticipant.value = participant
            }
        }
    }

    private suspend fun validateSessionToken(token: String, quizId: String) {
        try {
            val response = handler!!.getAttemptStatus(token)
            // Only ATTEMPT_RETRIEVED keeps the token. Any other code, or an HTTP 4xx, discards it
            // from both memory and storage. A network failure or a 5xx drops it from memory only,
            // so the next load checks it again.
            when (AttemptStatusCode.fromCode(response.code)) {
                AttemptStatusCode.ATTEMPT_RETRIEVED -> {
                    _sessionToken.value = token
                    _sessionStatus.value = SessionStatus.IN_PROGRESS
                }
                AttemptStatusCode.ATTEMPT_FINISHED -> {
                    _sessionStatus.value = SessionStatus.FINISHED
                    _sessionMessage.value = "Your previous attempt has been submitted. You can start a new attempt."
                    stateManager.clearSessionToken(quizId, _isPrivate.value)
                    _sessionToken.value = null
                }
                else -> {
                    _sessionStatus.value = SessionStatus.INVALID
                    stateManager.clearSessionToken(quizId, _isPrivate.value)
                    _sessionToken.value = null
                }
            }
        } catch (e: Exception) {
            _sessionStatus.value = SessionStatus.INVALID
            if (e is HttpException && e.code() < 500) stateManager.clearSessionToken(quizId, _isPrivate.value)
            _sessionToken.value = null
        }
    }

    fun startQuiz(alias: String) {
        val quizId = _quiz.value?.id ?: return

        // A quiz id such as "42" becomes 42, while a non-numeric id sets INVALID_ID and returns
        // without launching a request.
        val intId = try {
            quizId.toInt()
        } catch (e: NumberFormatException) {
            _error.value = ApiError("INVALID_ID", "Invalid quiz ID")
            return
        }

        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                val response = handler!!.createAttempt(intId, alias)
                response.data?.let { attempt ->
                    val attemptParticipantId = attempt.participant
                    val attemptAlias = attempt.alias
                    val attemptToken = attempt.sessionToken

                    // In public mode the attempt reports which participant and alias it was
                    // created for. They are saved when either differs from the current local
                    // participant, so the next public createHandler uses that id. For example, a
                    // null stored participant gets replaced by the returned one.
                    val currentPublic = _localParticipant.value
                    if (!_isPrivate.value &&
                        (currentPublic?.id != attemptParticipantId || currentPublic?.alias != attemptAlias)
                    ) {
                        stateManager.savePublicParticipant(attemptParticipantId, attemptAlias)
                    }

                    // The token is persisted before the attempt is marked started, so a later
                    // loadQuiz can validate it and offer to resume.
                    stateManager.saveSessionToken(quizId, attemptToken, _isPrivate.value)
                    _sessionToken.value = attemptToken
                    _isAttemptStarted.value = true
                } ?: run {
                    _error.value = ApiError(response.code, response.msg)
                }
            } catch (e: Exception) {
                _error.value = ApiManager.parseException(e)
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Has an effect only when validateSessionToken kept the cached token, which is the IN_PROGRESS
     * case.
     */
    fun resumeWithCachedToken() {
        if (_sessionToken.value != null) {
            _isAttemptStarted.value = true
        }
    }

    /**
     * Does nothing if no quiz has loaded, because the storage key needs its id.
     */
    fun clearCachedSession() {
        val quizId = _quiz.value?.id ?: return
        viewModelScope.launch {
            stateManager.clearSessionToken(quizId, _isPrivate.value)
            _sessionToken.value = null
            _sessionStatus.value = SessionStatus.NONE
            _sessionMessage.value = null
        }
    }

    fun dismissSessionMessage() {
        _sessionMessage.value = null
    }

    fun setAntiCheatActive(active: Boolean) {
        _antiCheatActive.value = active
    }

    fun finishQuiz() {
        if (isSubmitting) return
        val token = _sessionToken.value ?: return
        // Captured before the reset below, so the message after submission can say that leaving
        // exam mode caused it.
        val wasAntiCheatActive = _antiCheatActive.value

        isSubmitting = true

        // These flows are cleared at once, before the request, so the UI leaves the attempt right
        // away, and a repeat call also stops at the token check.
        _antiCheatActive.value = false
        _isAttemptStarted.value = false
        _sessionToken.value = null

        viewModelScope.launch {
            try {
                // Submits through quizService directly with an empty map, not through the mode
                // handler.
                quizService.submitAttempt(token, emptyMap())
                // The stored token is removed only after the submit succeeds.
                _quiz.value?.id?.let { stateManager.clearSessionToken(it, _isPrivate.value) }
                if (wasAntiCheatActive) {
                    _sessionMessage.value = "Your quiz was automatically submitted because you left exam mode."
                }
            } catch (e: Exception) {
                // The failure is shown, and the still stored attempt can be resumed.
                _error.value = ApiManager.parseException(e)
                _sessionToken.value = token
            }

            // Reset on both paths, since the catch above handles every failure.
            isSubmitting = false
        }
    }
}
