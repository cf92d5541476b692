package com.dorrilin.emby.ui

/** Load state of a screen's data: loading, loaded with a value, or failed with a message to show. */
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>

    data class Success<T>(val value: T) : UiState<T>

    data class Error(val message: String) : UiState<Nothing>
}
