/*
 * Read-only snapshot of the player's danmaku state: loading flag, status and error text, episode
 * candidates, loaded comments and a source shift in milliseconds.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.danmaku.DanmakuComment
import com.dorrilin.emby.danmaku.DanmakuEpisodeCandidate

/**
 * The defaults describe the unloaded state, and since every field is val, updates go through copy.
 */
data class PlayerDanmakuState(
    val loading: Boolean = false,
    val statusText: String = "未加载",
    val errorMessage: String? = null,
    val activeCandidate: DanmakuEpisodeCandidate? = null,
    val selectableCandidates: List<DanmakuEpisodeCandidate> = emptyList(),
    val comments: List<DanmakuComment> = emptyList(),
    val sourceShiftMs: Long = 0L
)
