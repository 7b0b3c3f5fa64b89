/*
 * Attempt status codes, each keyed by the string it stores in code.
 */
package com.belvalix.oxide.data.model

enum class AttemptStatusCode(val code: String) {
    ATTEMPT_CREATED("AT-000"),
    ANSWER_SUBMITTED("AT-001"),
    ATTEMPT_SUBMITTED("AT-002"),
    ATTEMPT_RETRIEVED("AT-003"),
    ATTEMPT_FINISHED("AT-099");

    companion object {
        /**
         * Exact string match: "AT-002" gives ATTEMPT_SUBMITTED, while null or unknown codes give
         * null.
         */
        fun fromCode(code: String?): AttemptStatusCode? = entries.firstOrNull { it.code == code }
    }
}
