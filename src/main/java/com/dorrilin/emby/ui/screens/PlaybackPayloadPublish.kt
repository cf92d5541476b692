/*
 * Publishes a ready playback payload by wrapping it in UiState.Success and writing it through
 * setUiState.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.ui.UiState

internal fun publishPayload(p: PlaybackPayload, uiState: MutableState<UiState<PlaybackPayload>>) {
    setUiState(uiState, UiState.Success(p))
}
