/*
 * Sealed, so a when over Loading, Empty and Failed needs no else branch.
 */
package com.dorrilin.emby.ui.screens

internal sealed interface HeroLoadState {
    data class Loading(val startedAtMs: Long) : HeroLoadState
    data class Empty(val retryAfterMs: Long) : HeroLoadState
    data class Failed(val retryAfterMs: Long) : HeroLoadState
}
