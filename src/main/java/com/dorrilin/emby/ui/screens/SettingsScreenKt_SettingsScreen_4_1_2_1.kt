/*
 * Builds a click handler that flips the VLC decode mode between hardware and software, updating
 * the shared state at once and persisting the choice in a coroutine.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.player.VlcDecodeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SettingsScreenKt_SettingsScreen_4_1_2_1(
        private val scope: CoroutineScope,
        private val vlcDecodeMode: MutableState<VlcDecodeMode>,
        private val container: AppContainer,
    ) : () -> Unit {
    override fun invoke() {
            // Any mode other than HARDWARE switches to HARDWARE.
            val next = if (vlcDecodeMode.value == VlcDecodeMode.HARDWARE) VlcDecodeMode.SOFTWARE else VlcDecodeMode.HARDWARE
            // 先同步写入内存态，再异步保存。
            vlcDecodeMode.value = next
            // Saves the captured next value, not the state, so a later toggle cannot change what
            // this save writes.
            scope.launch {
                container.prefs.update { cur -> cur.copy(vlcDecodeMode = next) }
            }
        }
}
