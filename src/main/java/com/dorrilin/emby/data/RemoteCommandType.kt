/*
 * Defines the fixed set of remote-control commands and maps loosely formatted command strings onto
 * them. Callers pass raw text to fromRaw, which trims and uppercases it, matches several aliases
 * per command, and returns null when nothing matches, so callers must handle an unrecognized
 * command.
 */
package com.dorrilin.emby.data

enum class RemoteCommandType {
    KEY_UP,
    KEY_DOWN,
    KEY_LEFT,
    KEY_RIGHT,
    KEY_CENTER,
    BACK,
    HOME,
    OPEN_SETTINGS,
    OPEN_VIEW,
    OPEN_DETAILS,
    PLAY_PAUSE,
    PLAY_ITEM,
    PLAY_ITEM_SOURCE,
    SEEK_TO_MS,
    SEEK_BACK_10,
    SEEK_FORWARD_10,
    SHOW_CONTROLS,
    HIDE_CONTROLS,
    OPEN_SUBTITLE,
    OPEN_AUDIO,
    NEXT_ITEM,
    PREV_ITEM,
    VOLUME_UP,
    VOLUME_DOWN,
    MUTE;

    companion object {
        /**
         * Returns null for unrecognized input, including an empty or blank string; for example "
         * dpad_up " becomes "DPAD_UP" and resolves to KEY_UP.
         */
        fun fromRaw(raw: String): RemoteCommandType? {
            // Normalizing once here makes every alias match case-insensitive and ignore
            // surrounding whitespace; "PLAY" and "PAUSE" both map to the single toggle PLAY_PAUSE.
            return when (raw.trim().uppercase()) {
                "UP", "DPAD_UP", "KEY_UP" -> KEY_UP
                "DOWN", "DPAD_DOWN", "KEY_DOWN" -> KEY_DOWN
                "LEFT", "DPAD_LEFT", "KEY_LEFT" -> KEY_LEFT
                "RIGHT", "DPAD_RIGHT", "KEY_RIGHT" -> KEY_RIGHT
                "OK", "ENTER", "SELECT", "DPAD_CENTER", "CENTER", "KEY_CENTER" -> KEY_CENTER
                "BACK", "ESC", "ESCAPE" -> BACK
                "HOME" -> HOME
                "SETTINGS", "OPEN_SETTINGS" -> OPEN_SETTINGS
                "OPEN_VIEW" -> OPEN_VIEW
                "OPEN_DETAILS" -> OPEN_DETAILS
                "PLAY", "PAUSE", "PLAY_PAUSE" -> PLAY_PAUSE
                "PLAY_ITEM" -> PLAY_ITEM
                "PLAY_ITEM_SOURCE" -> PLAY_ITEM_SOURCE
                "SEEK_TO", "SEEK_TO_MS", "SEEK_ABS" -> SEEK_TO_MS
                "SEEK_BACK", "SEEK_BACK_10", "REWIND_10" -> SEEK_BACK_10
                "SEEK_FORWARD", "SEEK_FORWARD_10", "FORWARD_10" -> SEEK_FORWARD_10
                "SHOW_CONTROLS" -> SHOW_CONTROLS
                "HIDE_CONTROLS" -> HIDE_CONTROLS
                "SUBTITLE", "OPEN_SUBTITLE" -> OPEN_SUBTITLE
                "AUDIO", "OPEN_AUDIO" -> OPEN_AUDIO
                "NEXT", "NEXT_ITEM" -> NEXT_ITEM
                "PREV", "PREVIOUS", "PREV_ITEM" -> PREV_ITEM
                "VOLUME_UP" -> VOLUME_UP
                "VOLUME_DOWN" -> VOLUME_DOWN
                "MUTE" -> MUTE
                // Unknown aliases fall back to an exact enum name match, or null.
                else -> RemoteCommandType.entries.firstOrNull { it.name == raw.trim().uppercase() }
            }
        }
    }
}
