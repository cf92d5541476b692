package com.dorrilin.emby.ui.screens

/**
 * Result type for lightweight HTTP reachability probes.
 */
internal data class HttpProbeResult(
    val ok: Boolean,
    val code: Int,
    val message: String,
    val bodySnippet: String? = null
)
