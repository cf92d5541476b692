package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.relocation.BringIntoViewRequester

/** Scrolls [requester] into view, then runs [onFocusSettled] even if scrolling failed. */
internal suspend fun bringIntoViewAndSettle(
    requester: BringIntoViewRequester,
    onFocusSettled: (() -> Unit)?,
) {
    // A failed or cancelled scroll must not skip the settle callback below.
    runCatching { requester.bringIntoView() }
    onFocusSettled?.invoke()
}
