/*
 * Pairs one MediaSourceInfo with ready-to-show label, title, detail and path strings, plus an
 * optional progress value that stays null when absent.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.MediaSourceInfo

internal data class MovieVersionModel(
    val source: MediaSourceInfo,
    val sourceLabel: String,
    val title: String,
    val subtitle: String,
    val quality: String,
    val size: String,
    val runtime: String,
    val container: String,
    val videoText: String,
    val audioText: String,
    val subtitleText: String,
    val pathText: String,
    val progress: Float?,
)
