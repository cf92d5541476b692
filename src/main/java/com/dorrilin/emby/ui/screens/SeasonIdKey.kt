/*
 * Keys seasons by their id and ignores their list position.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.emby.BaseItemDto

internal val SeasonIdKey: (Int, BaseItemDto) -> String = { _, season -> season.id }
