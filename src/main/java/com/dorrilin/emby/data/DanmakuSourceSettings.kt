package com.dorrilin.emby.data

import kotlinx.serialization.Serializable

/**
 * 本地弹幕源配置。
 * - [enabled]：总开关。
 * - [interfaceUrl]：弹幕接口地址。
 * - [withRelated]：拉取弹幕时关联平台。
 * - [chConvert]：中文简繁转换选项。
 * - [autoLoadOnPlayback]：播放时自动加载弹幕。
 */
@Serializable
data class DanmakuSourceSettings(
    val enabled: Boolean = false,
    val interfaceUrl: String = "",
    val withRelated: Boolean = true,
    val chConvert: Int = 0,
    val autoLoadOnPlayback: Boolean = true,
)
