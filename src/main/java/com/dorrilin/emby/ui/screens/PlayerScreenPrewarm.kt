/*
 * Warms up only the VLC runtime ahead of playback, using the application context and the
 * configured VLC decode mode.
 */
package com.dorrilin.emby.ui.screens

import android.content.Context
import com.dorrilin.emby.data.AppSettings
import com.dorrilin.emby.player.prewarmVlcRuntime

// 这个预热只处理 VLC Runtime，不初始化 ExoPlayer。
internal fun prewarmPlayerRuntime(context: Context, settings: AppSettings) {
    prewarmVlcRuntime(context.applicationContext, settings.vlcDecodeMode, false)
}
