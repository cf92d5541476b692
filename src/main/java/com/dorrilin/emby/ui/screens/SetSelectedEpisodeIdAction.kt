package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class SetSelectedEpisodeIdAction(
    private val selectedEpisodeId: MutableState<String?>
) : (String) -> Unit {

    /**
     * Metoda određuje i provodi akciju nad odabranim podatkom.
     */
    override fun invoke(focusedEpisodeId: String) {
        // The episode that gains focus becomes the selected one, replacing the previous id.
        selectedEpisodeId.value = focusedEpisodeId
    }
}
