package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import com.dorrilin.emby.AppContainer
import com.dorrilin.emby.danmaku.DanmakuEpisodeCandidate
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.data.SeriesPlaybackPreference
import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.ProgressEvent
import com.dorrilin.emby.player.PlayerEngine
import kotlinx.coroutines.launch

/**
 * Each overlay renders while its own flag in `state` is true. Every path that handles the choice
 * or dismisses the overlay clears that flag.
 */
@Composable
private fun PlayerPickerPanels(
    container: AppContainer,
    state: PlayerChromeState,
    payload: PlaybackPayload,
    engine: PlayerEngine,
    onEngineChange: (PlayerEngine) -> Unit,
    exoAudioPreferSoftware: Boolean,
    onExoAudioPreferSoftwareChange: (Boolean) -> Unit,
    runtimeState: PlayerRuntimeState,
    trackSelectionState: PlayerTrackSelectionState,
    preparedPlayback: PlayerPreparedPlaybackState,
    seriesPlaybackPreferenceKey: String?,
    onSeriesPlaybackPreferenceChange: (SeriesPlaybackPreference) -> Unit,
    onQueueProgressRestore: (String) -> Long,
    onReportProgressAsync: (ProgressEvent) -> Unit,
    settings: AppSettings,
    playerDanmakuState: PlayerDanmakuState,
    onReloadDanmaku: () -> Unit,
    onSearchDanmaku: () -> Unit,
    onSelectDanmakuCandidate: (DanmakuEpisodeCandidate) -> Unit,
) {
    // This scope belongs to this composition, so writes still pending to `container` are cancelled
    // if the panels leave composition.
    val scope = rememberCoroutineScope()
    if (state.showSubtitlePicker) {
        SubtitlePickerOverlay(
            title = "选择字幕",
            tracks = preparedPlayback.subtitleStreams,
            selectedTrack = trackSelectionState.selectedSubtitleStreamIndex,
            onSelect = { streamIndex ->
                if (streamIndex == trackSelectionState.selectedSubtitleStreamIndex) {
                    state.showSubtitlePicker = false
                    return@SubtitlePickerOverlay
                }
                AppLog.i("Player", "选择字幕: ${streamIndex ?: 0}")
                onQueueProgressRestore("subtitle-switch")
                trackSelectionState.selectSubtitle(streamIndex)
                if (seriesPlaybackPreferenceKey != null) {
                    // A preference is written only when a series key exists. Only
                    // `preferredSubtitle` is set here, and the other fields keep their constructor
                    // defaults.
                    onSeriesPlaybackPreferenceChange(
                        SeriesPlaybackPreference(
                            preferredSubtitle = captureSubtitlePreference(
                                tracks = preparedPlayback.subtitleStreams,
                                selectedSubtitleStreamIndex = streamIndex,
                            ),
                        )
                    )
                }
                state.showSubtitlePicker = false
                onReportProgressAsync(ProgressEvent.SubtitleTrackChange)
            },
            onDismiss = remember(state) { { state.showSubtitlePicker = false } },
        )
    }
    // Version switches report `QualityChange` rather than a track event.
    if (state.showVersionPicker) {
        VersionPickerOverlay(
            title = "选择版本",
            mediaSources = payload.mediaSources,
            selectedMediaSourceId = preparedPlayback.mediaSource.id,
            onSelect = { mediaSourceId ->
                if (mediaSourceId == preparedPlayback.mediaSource.id) {
                    state.showVersionPicker = false
                    return@VersionPickerOverlay
                }
                AppLog.i("Player", "选择版本: $mediaSourceId")
                onQueueProgressRestore("version-switch")
                trackSelectionState.selectMediaSource(mediaSourceId)
                if (seriesPlaybackPreferenceKey != null) {
                    // This carries only the media source choice, mirroring the subtitle and audio
                    // branches.
                    onSeriesPlaybackPreferenceChange(
                        SeriesPlaybackPreference(
                            preferredMediaSource = captureMediaSourcePreference(
                                mediaSources = payload.mediaSources,
                                mediaSourceId = mediaSourceId,
                            ),
                        )
                    )
                }
                state.showVersionPicker = false
                onReportProgressAsync(ProgressEvent.QualityChange)
            },
            onDismiss = remember(state) { { state.showVersionPicker = false } },
        )
    }
    if (state.showAudioPicker) {
        AudioPickerOverlay(
            title = "选择音轨",
            tracks = preparedPlayback.audioStreams,
            selectedTrack = trackSelectionState.selectedAudioStreamIndex,
            onSelect = { streamIndex ->
                if (streamIndex == trackSelectionState.selectedAudioStreamIndex) {
                    state.showAudioPicker = false
                    return@AudioPickerOverlay
                }
                AppLog.i("Player", "选择音轨: ${streamIndex ?: 0}")
                onQueueProgressRestore("audio-switch")
                trackSelectionState.selectAudio(streamIndex)
                if (seriesPlaybackPreferenceKey != null) {
                    // This carries only the audio choice. Subtitle and version preferences are
                    // written by their own pickers.
                    onSeriesPlaybackPreferenceChange(
                        SeriesPlaybackPreference(
                            preferredAudio = captureAudioPreference(
                                tracks = preparedPlayback.audioStreams,
                                selectedAudioStreamIndex = streamIndex,
                            ),
                        )
                    )
                }
                state.showAudioPicker = false
                onReportProgressAsync(ProgressEvent.AudioTrackChange)
            },
            onDismiss = remember(state) { { state.showAudioPicker = false } },
        )
    }
    // The picker closes after any engine choice, including the current one. The decode toggle does
    // not close it.
    if (state.showPlayerSettings) {
        PlayerSettingsOverlay(
            title = "播放设置",
            engine = engine,
            exoAudioPreferSoftware = exoAudioPreferSoftware,
            onSelect = { selected ->
                if (selected != engine) {
                    // The returned position is stored for the selected engine before
                    // `onEngineChange`, so the new engine resumes where the old one stopped.
                    val resumeAt = onQueueProgressRestore("engine-switch")
                    runtimeState.updatePositionForSeek(selected, resumeAt)
                    // A bitmap subtitle stays selected for VLC only after it is suppressed. The
                    // call returns the suppressed index, or null when nothing was suppressed, in
                    // which case nothing is logged.
                    if (selected == PlayerEngine.VLC && preparedPlayback.selectedSubtitleIsBitmap) {
                        val suppressed = trackSelectionState.suppressCurrentSubtitleForVlcSwitch()
                        if (suppressed != null) {
                            AppLog.w(
                                "Player",
                                "engine-switch: temporarily disable bitmap subtitle for VLC idx=$suppressed",
                            )
                        }
                    } else if (selected == PlayerEngine.EXO) {
                        // Switching back to EXO brings back a subtitle suspended by an earlier VLC
                        // switch. A null result means none was pending. Switching between other
                        // engine pairs touches neither step.
                        val restored = trackSelectionState.restoreSuspendedSubtitleAfterVlcIfNeeded()
                        if (restored != null) {
                            AppLog.i(
                                "Player",
                                "engine-switch: restore suspended subtitle for EXO idx=$restored",
                            )
                        }
                    }
                    // The in-memory engine changes right away for this screen. Persisting it runs
                    // in `scope`, so the stored setting can lag behind the displayed engine.
                    onEngineChange(selected)
                    scope.launch { container.setPlayerEngine(selected) }
                }
                state.showPlayerSettings = false
            },
            onToggleExoAudioSoftDecode = {
                if (engine == PlayerEngine.EXO) {
                    // Only EXO resumes at a queued position when the decode mode flips. With
                    // another engine the new mode is only stored.
                    val resumeAt = onQueueProgressRestore("exo-audio-decode-toggle")
                    runtimeState.updatePositionForSeek(engine, resumeAt)
                }
                val nextMode = !exoAudioPreferSoftware
                onExoAudioPreferSoftwareChange(nextMode)
                scope.launch { container.setExoAudioPreferSoftware(nextMode) }
                AppLog.i("Player", "exo-audio-soft-decode=${if (nextMode) "on" else "off"}")
            },
            onDismiss = remember(state) { { state.showPlayerSettings = false } },
        )
    }
    if (state.showDanmakuPanel) {
        // These values are read on every recomposition. Labels change only after the `container`
        // writes reach `settings`.
        val danmakuDisplay = settings.danmakuDisplay
        val danmakuSourceConfig = settings.danmakuSource
        val danmakuStatusSummary = buildDanmakuStatusText(playerDanmakuState)
        // "未选择" is shown when no candidate is active.
        val activeDanmakuLabel = playerDanmakuState.activeCandidate?.let {
            "${it.animeTitle} · ${it.episodeTitle}"
        } ?: "未选择"
        val options = buildList {
            add(
                PickerOption(
                    title = if (danmakuSourceConfig.enabled) "关闭弹幕源" else "开启弹幕源",
                    subtitle = danmakuSourceConfig.interfaceUrl.trim().ifBlank { "未配置接口地址" },
                    selected = danmakuSourceConfig.enabled,
                    onClick = {
                        scope.launch { container.toggleDanmakuSourceEnabled() }
                    },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.visible) "隐藏弹幕" else "显示弹幕",
                    subtitle = "播放中仅切换显示，不影响加载",
                    selected = danmakuDisplay.visible,
                    onClick = { scope.launch { container.toggleDanmakuVisible() } },
                )
            )
            add(
                PickerOption(
                    title = "重载当前弹幕",
                    subtitle = "$danmakuStatusSummary · $activeDanmakuLabel",
                    onClick = onReloadDanmaku,
                )
            )
            add(
                PickerOption(
                    title = "搜索当前剧集",
                    subtitle = "按当前标题和集数查询候选",
                    onClick = onSearchDanmaku,
                )
            )
            add(
                PickerOption(
                    title = "显示范围 ${danmakuDisplayAreaLabel(danmakuDisplay.displayAreaPercent)}",
                    subtitle = "循环切换 25 / 50 / 75 / 100",
                    selected = true,
                    onClick = {
                        scope.launch { container.cycleDanmakuDisplayAreaPercent() }
                    },
                )
            )
            add(
                PickerOption(
                    title = "透明度 ${danmakuOpacityLabel(danmakuDisplay.opacity)}",
                    subtitle = "循环切换常用透明度",
                    selected = true,
                    onClick = {
                        scope.launch { container.cycleDanmakuOpacity() }
                    },
                )
            )
            add(
                PickerOption(
                    title = "字号 ${danmakuFontScaleLabel(danmakuDisplay.fontScale)}",
                    subtitle = "循环切换常用字号",
                    selected = true,
                    onClick = {
                        scope.launch { container.cycleDanmakuFontScale() }
                    },
                )
            )
            add(
                PickerOption(
                    title = "密度 ${danmakuDensityLabel(danmakuDisplay.density)}",
                    subtitle = "控制同屏拥挤程度",
                    selected = true,
                    onClick = {
                        scope.launch { container.cycleDanmakuDensity() }
                    },
                )
            )
            add(
                PickerOption(
                    title = "滚动最大行数 ${danmakuRowCountLabel(danmakuDisplay.scrollMaxRows)}",
                    subtitle = "滚动弹幕固定占用上方行数",
                    selected = false,
                    onClick = {
                        scope.launch { container.cycleDanmakuScrollMaxRows() }
                    },
                )
            )
            add(
                PickerOption(
                    title = "顶部最大行数 ${danmakuRowCountLabel(danmakuDisplay.topMaxRows)}",
                    subtitle = "顶部固定弹幕最多占用行数",
                    selected = false,
                    onClick = {
                        scope.launch { container.cycleDanmakuTopMaxRows() }
                    },
                )
            )
            add(
                PickerOption(
                    title = "底部最大行数 ${danmakuRowCountLabel(danmakuDisplay.bottomMaxRows)}",
                    subtitle = "底部固定弹幕最多占用行数",
                    selected = false,
                    onClick = {
                        scope.launch { container.cycleDanmakuBottomMaxRows() }
                    },
                )
            )
            add(
                PickerOption(
                    title = "时间偏移 ${danmakuOffsetLabel(danmakuDisplay.offsetMs)}",
                    subtitle = "正数延后，负数提前",
                    selected = danmakuDisplay.offsetMs != 0L,
                    onClick = {
                        scope.launch { container.cycleDanmakuOffsetMs() }
                    },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.avoidSubtitleArea) "已避开字幕区域" else "允许覆盖字幕区域",
                    subtitle = "显示范围会扣除字幕安全区",
                    selected = danmakuDisplay.avoidSubtitleArea,
                    onClick = { scope.launch { container.toggleDanmakuAvoidSubtitle() } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.avoidControlsArea) "已避开控制栏" else "允许覆盖控制栏",
                    subtitle = "控制层出现时整体上移",
                    selected = danmakuDisplay.avoidControlsArea,
                    onClick = { scope.launch { container.toggleDanmakuAvoidControls() } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.blockScroll) "已屏蔽滚动弹幕" else "显示滚动弹幕",
                    subtitle = "模式 1 / 2 / 3",
                    selected = danmakuDisplay.blockScroll,
                    onClick = { scope.launch { container.toggleDanmakuBlockScroll() } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.blockTop) "已屏蔽顶部弹幕" else "显示顶部弹幕",
                    subtitle = "模式 5",
                    selected = danmakuDisplay.blockTop,
                    onClick = { scope.launch { container.toggleDanmakuBlockTop() } },
                )
            )
            add(
                PickerOption(
                    title = if (danmakuDisplay.blockBottom) "已屏蔽底部弹幕" else "显示底部弹幕",
                    subtitle = "模式 4",
                    selected = danmakuDisplay.blockBottom,
                    onClick = { scope.launch { container.toggleDanmakuBlockBottom() } },
                )
            )
            // At most the first 12 selectable candidates are listed after the fixed settings rows.
            playerDanmakuState.selectableCandidates.take(12).forEach { candidate ->
                add(
                    PickerOption(
                        title = candidate.episodeTitle,
                        subtitle = "${candidate.animeTitle}${candidate.typeDescription?.let { " · $it" }.orEmpty()}",
                        selected = playerDanmakuState.activeCandidate?.episodeId == candidate.episodeId,
                        onClick = remember(candidate, onSelectDanmakuCandidate, state) {
                            {
                                onSelectDanmakuCandidate(candidate)
                                // Choosing a candidate closes the panel. The settings rows above
                                // leave it open, so several can be toggled or cycled in a row.
                                state.showDanmakuPanel = false
                            }
                        },
                    )
                )
            }
        }
        PickerOverlay(
            title = "弹幕设置",
            options = options,
            onDismiss = remember(state) { { state.showDanmakuPanel = false } },
        )
    }

}
