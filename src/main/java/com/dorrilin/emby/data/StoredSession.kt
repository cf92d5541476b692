/*
 * Serializable login session holding server and user ids, token, and optional name.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class StoredSession(
    val serverId: String,
    val userId: String,
    val accessToken: String,
    val userName: String? = null,
)
