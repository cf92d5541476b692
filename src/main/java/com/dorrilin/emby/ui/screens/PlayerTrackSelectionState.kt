/*
 * Holds Compose-observable track choices for the player: the media source, the subtitle and audio
 * stream indexes, and whether each choice has been made. Setters are private, so every change goes
 * through the select methods, and switching to a different media source clears all track choices.
 * A subtitle can be set aside with suppressCurrentSubtitleForVlcSwitch and brought back by
 * restoreSuspendedSubtitleAfterVlcIfNeeded, unless a subtitle selection or clear happens in
 * between. The remember helper keeps one instance per playing item.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class PlayerTrackSelectionState(
    initialMediaSourceId: String?,
) {
    var selectedMediaSourceId by mutableStateOf(initialMediaSourceId)
        private set

    var selectedSubtitleStreamIndex by mutableStateOf<Int?>(null)
        private set

    var selectedAudioStreamIndex by mutableStateOf<Int?>(null)
        private set

    var subtitleSelectionInitialized by mutableStateOf(false)
        private set

    var audioSelectionInitialized by mutableStateOf(false)
        private set

    /**
     * Holds the index set aside by suppressCurrentSubtitleForVlcSwitch; any later subtitle
     * selection or clear drops it.
     */
    private var suspendedSubtitleStreamIndexForVlc by mutableStateOf<Int?>(null)

    fun selectSubtitle(index: Int?) {
        selectedSubtitleStreamIndex = index
        subtitleSelectionInitialized = true
        suspendedSubtitleStreamIndexForVlc = null
    }

    fun selectAudio(index: Int?) {
        selectedAudioStreamIndex = index
        audioSelectionInitialized = true
    }

    fun selectMediaSource(id: String?) {
        // Re-selecting the same source returns early, so the current track choices survive.
        if (selectedMediaSourceId == id) return
        selectedMediaSourceId = id
        clearTrackSelections()
    }

    fun suppressCurrentSubtitleForVlcSwitch(): Int? {
        val index = selectedSubtitleStreamIndex ?: return null
        suspendedSubtitleStreamIndexForVlc = index
        selectedSubtitleStreamIndex = null
        return index
    }

    fun restoreSuspendedSubtitleAfterVlcIfNeeded(): Int? {
        val suspended = suspendedSubtitleStreamIndexForVlc ?: return null
        // A subtitle chosen since the suppression wins, so the set-aside index is dropped and
        // nothing is restored.
        if (selectedSubtitleStreamIndex != null) {
            suspendedSubtitleStreamIndexForVlc = null
            return null
        }

        selectedSubtitleStreamIndex = suspended
        subtitleSelectionInitialized = true
        suspendedSubtitleStreamIndexForVlc = null
        return suspended
    }

    fun clearTrackSelections() {
        selectedSubtitleStreamIndex = null
        selectedAudioStreamIndex = null
        subtitleSelectionInitialized = false
        audioSelectionInitialized = false
        suspendedSubtitleStreamIndexForVlc = null
    }
}

@Composable
internal fun rememberPlayerTrackSelectionState(
    playingItemId: String,
    itemId: String,
    mediaSourceId: String?,
): PlayerTrackSelectionState {
    // The requested media source only applies when it belongs to the item being played.
    val restoredMediaSourceId = if (playingItemId == itemId) mediaSourceId else null
    // Keyed only on playingItemId, so a change to itemId or mediaSourceId alone keeps the existing
    // state.
    return remember(playingItemId) {
        PlayerTrackSelectionState(initialMediaSourceId = restoredMediaSourceId)
    }
}
