/*
 * Turns a chosen movie version into a play call for the fixed item, reusing one resume position
 * for every version.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

private class PlayVersionAction2(
    private val onPlay: (itemId: String, mediaSourceId: String, resumeTicks: Long) -> Unit,
    private val item: BaseItemDto,
    private val primaryResumeTicks: Long
) : (MovieVersionModel) -> Unit {
    override fun invoke(version: MovieVersionModel) {
        // A missing source id is passed on as an empty string.
        onPlay(item.id, version.source.id.orEmpty(), primaryResumeTicks)
    }
}
