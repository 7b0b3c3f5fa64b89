package com.belvalix.oxide.ui.screens

/**
 * What the check of a stored session token found.
 */
enum class SessionStatus { NONE, IN_PROGRESS, FINISHED, INVALID }
