/*
 * Distinguishes the two participant kinds, public and private.
 */
package com.belvalix.oxide.ui.screens

enum class ParticipantTab {
    Public,
    Private
}
