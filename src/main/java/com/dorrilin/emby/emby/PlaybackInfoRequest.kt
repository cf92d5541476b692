package com.dorrilin.emby.emby

import kotlinx.serialization.Serializable

/**
 * No field is set by the app, so the body is sent as {} and the server applies its own profile.
 */
@Serializable
class PlaybackInfoRequest
