/*
 * Calls the play callback with the source's id, or with an empty string if the id is null.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.MediaSourceInfo

internal class MediaSourcePlayHandler(
    private val onPlay: (String) -> Unit,
) : (MediaSourceInfo) -> Unit {
    override fun invoke(source: MediaSourceInfo) = onPlay(source.id.orEmpty())
}
