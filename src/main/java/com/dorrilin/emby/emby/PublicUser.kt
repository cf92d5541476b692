package com.dorrilin.emby.emby

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A user as the server lists it in Users/Public and returns it after login.
 */
@Serializable
data class PublicUser(
    @SerialName("Id")
    val id: String,
    @SerialName("Name")
    val name: String? = null,
)
