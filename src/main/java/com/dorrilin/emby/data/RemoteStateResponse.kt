/*
 * Serializable wrapper pairing an ok flag, defaulting to true, with a RemoteConsoleState.
 */
package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

@Serializable
data class RemoteStateResponse(
    val ok: Boolean = true,
    val state: RemoteConsoleState,
)
