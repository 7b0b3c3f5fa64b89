/*
 * Clears the stored private participant through the state manager.
 */
package com.belvalix.oxide.ui.screens

import com.belvalix.oxide.data.local.StateManager

suspend fun resetPrivateParticipantAction(stateManager: StateManager) {
    stateManager.resetPrivateParticipant()
}
