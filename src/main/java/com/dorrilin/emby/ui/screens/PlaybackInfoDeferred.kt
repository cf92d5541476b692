package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.EmbyApi
import com.dorrilin.emby.emby.PlaybackInfoResponse

/**
 * Playback info for the item. Returns null without calling the server when
 * the item can't be played.
 */
suspend fun playbackInfoDeferred(
    canPlay: Boolean,
    api: EmbyApi,
    userId: String,
    itemId: String
): PlaybackInfoResponse? {
    // Skips the request entirely, so callers get null instead of a server call.
    if (!canPlay) return null
    return api.getPlaybackInfo(userId = userId, itemId = itemId)
}
