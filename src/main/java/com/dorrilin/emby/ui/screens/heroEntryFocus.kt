/*
 * Requests the home screen's initial focus once, after giving the hero entries a short time to
 * load. It returns early if focus was already requested or there are no carousel views. Otherwise
 * it waits 80 ms, then polls until more than one hero entry exists or a settle time passes: 900 ms
 * on low-end devices, 650 ms otherwise. It then hands off to requestHomeEntryFocus and sets
 * didRequestEntryFocus.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.ui.focus.FocusRequester
import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

suspend fun heroEntryFocus(
    carouselViews: List<BaseItemDto>,
    lowEndUiDevice: Boolean,
    latestHeroEntriesState: androidx.compose.runtime.State<List<HomeHeroEntry>>,
    didRequestEntryFocus: androidx.compose.runtime.MutableState<Boolean>,
    heroDetailsFocus: FocusRequester,
    heroPlayFocus: FocusRequester,
    scope: kotlinx.coroutines.CoroutineScope,
    focusMoveJob: androidx.compose.runtime.MutableState<kotlinx.coroutines.Job?>,
    server: StoredServer,
    session: StoredSession,
    listState: LazyListState,
    thisBoxWithConstraints: androidx.compose.foundation.layout.BoxWithConstraintsScope,
    heroActionHasFocus: androidx.compose.runtime.MutableState<Boolean>,
    heroChromeHasFocus: androidx.compose.runtime.MutableState<Boolean>,
) {
    if (didRequestEntryFocus.value) {
        return
    }
    if (carouselViews.isEmpty()) {
        return
    }
    val requestStart = System.currentTimeMillis()
    val minSettleMs = if (lowEndUiDevice) 900L else 650L
    kotlinx.coroutines.delay(80L)
    // Wait until more than one hero entry is available or the settle time has passed.
    while (currentCoroutineContext().isActive) {
        // requestStart is taken before the 80 ms delay, so that delay counts toward the settle
        // time. For example, on a normal device with one entry, the loop exits about 570 ms after
        // the delay.
        val elapsed = System.currentTimeMillis() - requestStart
        if (latestHeroEntriesState.value.size > 1 || elapsed >= minSettleMs) {
            break
        }
        val pollDelay = if (lowEndUiDevice) 40L else 28L
        kotlinx.coroutines.delay(pollDelay)
    }
    requestHomeEntryFocus(
        carouselViews = carouselViews,
        heroDetailsFocus = heroDetailsFocus,
        heroPlayFocus = heroPlayFocus,
        scope = scope,
        focusMoveJob = focusMoveJob,
        server = server,
        session = session,
        listState = listState,
        lowEndUiDevice = lowEndUiDevice,
        boxWithConstraints = thisBoxWithConstraints,
        heroActionHasFocus = heroActionHasFocus,
        heroChromeHasFocus = heroChromeHasFocus,
    )
    // If the coroutine is cancelled while waiting, this line is never reached and a later call
    // tries again.
    didRequestEntryFocus.value = true
}
