/*
 * Login reply. Only AccessToken is required; a missing User decodes as null.
 */
package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AuthenticateResponse(
    @SerialName("User")
    val user: PublicUser? = null,
    @SerialName("AccessToken")
    val accessToken: String,
)
