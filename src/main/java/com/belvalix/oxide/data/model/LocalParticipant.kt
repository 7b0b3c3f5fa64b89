package com.belvalix.oxide.data.model

/**
 * Represents an identity that is stored locally on the device.
 */
data class LocalParticipant(
    /**
     * The local participant ID.
     */
    val id: String,

    /**
     * A name for the identity that the user chooses.
     */
    val alias: String? = null,

    /**
     * A locally stored API Key.
     */
    val apiKey: String? = null,

    /**
     * Optional email for the participant.
     */
    val email: String? = null,

    /**
     * Optional external ID provided by the host application.
     */
    val externalId: String? = null,

    /**
     * A flag indicating whether this is a private identity.
     */
    val isPrivate: Boolean = false
)
