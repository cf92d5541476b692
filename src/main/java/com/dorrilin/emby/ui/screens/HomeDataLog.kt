/*
 * Writes one debug line under the HomeFocus tag with the sizes of the resume list, the visible
 * library views and all library views.
 */
package com.dorrilin.emby.ui.screens

import com.dorrilin.emby.diag.AppLog
import com.dorrilin.emby.emby.BaseItemDto
import kotlinx.coroutines.CoroutineScope

internal suspend fun CoroutineScope.homeDataLog(resumeItems: List<BaseItemDto>, visibleViews: List<BaseItemDto>, allViews: List<BaseItemDto>) {
    AppLog.d("HomeFocus", "homeData resume=${resumeItems.size} visibleViews=${visibleViews.size} allViews=${allViews.size}")
}
