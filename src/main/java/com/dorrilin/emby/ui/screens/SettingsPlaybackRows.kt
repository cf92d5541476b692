/*
 * Draws three playback settings rows, each bound to a MutableState owned by the caller and to
 * container.prefs. A click works out the next value and sets the state so the row redraws. It then
 * launches a prefs update on the given scope that changes only that one field through copy(). The
 * language rows step through option lists passed in by the caller, using cycleLanguageOption.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.player.VlcDecodeMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Playback settings rows: decode mode, preferred subtitle language, preferred audio language.
 */
@Composable
internal fun ColumnScope.SettingsPlaybackRows(
    vlcDecodeMode: MutableState<VlcDecodeMode>,
    scope: CoroutineScope,
    container: AppContainer,
    preferredSubtitleLanguage: MutableState<String?>,
    subtitleLanguageOptions: List<String?>,
    preferredAudioLanguage: MutableState<String?>,
    audioLanguageOptions: List<String?>,
) {
    // The new mode goes into local state first so the row redraws at once. The preference write
    // runs later in scope.
    SettingActionRow(
        title = "视频解码模式（Exo/VLC）",
        value = if (vlcDecodeMode.value == VlcDecodeMode.HARDWARE) "硬解（不回落）" else "软解",
        supporting = "绿屏或黑屏时切换",
        onClick = SettingsScreenKt_SettingsScreen_4_1_2_1(scope, vlcDecodeMode, container),
        updateAvailable = vlcDecodeMode.value == VlcDecodeMode.HARDWARE,
    )

    // The subtitle choice cycles through subtitleLanguageOptions, which may hold null. Null is a
    // valid choice, labelled by subtitleLanguageLabel, and it turns the highlight off. The same
    // next value goes to both the state and prefs so they agree.
    SettingActionRow(
        title = "默认字幕语言",
        value = subtitleLanguageLabel(preferredSubtitleLanguage.value),
        supporting = "关闭 / 中文 / 英文 / 日文",
        onClick = {
            val next = cycleLanguageOption(preferredSubtitleLanguage.value, subtitleLanguageOptions)
            preferredSubtitleLanguage.value = next
            scope.launch { container.prefs.update { it.copy(preferredSubtitleLanguage = next) } }
        },
        updateAvailable = preferredSubtitleLanguage.value != null,
    )

    // Works like the subtitle row but reads audioLanguageOptions and writes only
    // preferredAudioLanguage, so the two language preferences are stored separately.
    SettingActionRow(
        title = "默认音轨语言",
        value = audioLanguageLabel(preferredAudioLanguage.value),
        supporting = "自动 / 中文 / 英文 / 日文",
        onClick = {
            val next = cycleLanguageOption(preferredAudioLanguage.value, audioLanguageOptions)
            preferredAudioLanguage.value = next
            scope.launch { container.prefs.update { it.copy(preferredAudioLanguage = next) } }
        },
        updateAvailable = preferredAudioLanguage.value != null,
    )
}
