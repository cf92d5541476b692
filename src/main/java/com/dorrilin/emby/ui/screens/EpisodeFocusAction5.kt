/*
 * Writes the focused episode id into shared Compose state, so anything reading that state sees the
 * new selection.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class EpisodeFocusAction5(
    private val selectedEpisodeId: MutableState<String>
) : (String) -> Unit {
    override fun invoke(focusedEpisodeId: String) {
        selectedEpisodeId.value = focusedEpisodeId
    }
}
