/*
 * Adapts a Boolean-returning hero focus routine into a zero-argument function object. Every
 * dependency is fixed at construction, and each call forwards them unchanged to
 * focusHeroPrimaryFromContent. The MutableState fields it passes on are the live holders shared
 * with the rest of the home screen.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester

import com.dorrilin.emby.data.StoredServer
import com.dorrilin.emby.data.StoredSession

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

internal class FocusHeroPrimaryFromContent(
    private val heroDetailsFocus: FocusRequester,
    private val heroPlayFocus: FocusRequester,
    private val lastHeroFocusTarget: MutableState<HomeHeroFocusTarget>,
    private val scope: CoroutineScope,
    private val focusMoveJob: MutableState<Job?>,
    private val focusMoveTag: MutableState<String?>,
    private val lowEndUiDevice: Boolean,
    private val listState: LazyListState,
    private val server: StoredServer,
    private val session: StoredSession,
    private val thisBoxWithConstraints: BoxWithConstraintsScope,
    private val heroActionHasFocus: MutableState<Boolean>,
    private val heroChromeHasFocus: MutableState<Boolean>,
) : () -> Boolean {
    override fun invoke(): Boolean {
        // Returns exactly the result of focusHeroPrimaryFromContent and adds no handling of its
        // own, so what that Boolean means to the caller is decided there.
        return focusHeroPrimaryFromContent(
            heroDetailsFocus = heroDetailsFocus,
            heroPlayFocus = heroPlayFocus,
            lastHeroFocusTarget = lastHeroFocusTarget,
            scope = scope,
            focusMoveJob = focusMoveJob,
            focusMoveTag = focusMoveTag,
            lowEndUiDevice = lowEndUiDevice,
            listState = listState,
            server = server,
            session = session,
            thisBoxWithConstraints = thisBoxWithConstraints,
            heroActionHasFocus = heroActionHasFocus,
            heroChromeHasFocus = heroChromeHasFocus
        )
    }
}
