package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Body of POST Users/AuthenticateByName; the server reads the password from Pw.
 */
@Serializable
data class AuthenticateByNameRequest(
    @SerialName("Username")
    val username: String,
    @SerialName("Pw")
    val password: String,
)
