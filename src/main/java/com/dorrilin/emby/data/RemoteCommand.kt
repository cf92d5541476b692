package com.dorrilin.emby.data

/**
 * A single event describing a user command to act on.
 */
data class RemoteCommand(
    val type: RemoteCommandType,
    /** Which device queued the command. */
    val source: String,
    /** Per-command payload. */
    val arg: String? = null,
    /** Optional secondary payload. */
    val arg2: String? = null,
    /** Optional tertiary payload. */
    val arg3: String? = null,
    /** Wall-clock timestamp at the queueing site. */
    val atMs: Long = System.currentTimeMillis(),
)
