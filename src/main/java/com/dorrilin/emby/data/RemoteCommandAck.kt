package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/** Acknowledgement for a remote command. */
@Serializable
data class RemoteCommandAck(val ok: Boolean, val message: String? = null)
