/*
 * Bundles one media item with its optional related item lists, playback info and next-up item into
 * a single serializable value.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto
import com.dorrilin.emby.emby.ItemsResult
import com.dorrilin.emby.emby.PlaybackInfoResponse
import kotlinx.serialization.Serializable

/**
 * Only item is required; when decoding, any other field missing from the input takes its null
 * default.
 */
@Serializable
data class DetailsPayload(
    val item: BaseItemDto,
    val children: ItemsResult? = null,
    val childrenLabel: String? = null,
    val seasonSiblings: ItemsResult? = null,
    val episodeSiblings: ItemsResult? = null,
    val playbackInfo: PlaybackInfoResponse? = null,
    val nextUp: BaseItemDto? = null,
    val similar: ItemsResult? = null,
)
