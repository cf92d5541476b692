package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * JSON wire format for a command the peer wants us to execute.
 *
 * Body shape:
 *   { "type": "...", "arg": null, "arg2": null, "arg3": null }
 */
@Serializable
data class RemoteCommandRequest(
    val type: String,
    val arg: String? = null,
    val arg2: String? = null,
    val arg3: String? = null,
)
