package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class OpenEpisodeDetailsAction(
    private val onOpenDetails: (String?) -> Unit
) : (BaseItemDto) -> Unit {

    /**
     * Metoda određuje i provodi akciju nad odabranim podatkom.
     */
    override fun invoke(episode: BaseItemDto) {
        // Only the episode's id is forwarded; the rest of the item is dropped.
        onOpenDetails(episode.id)
    }
}
