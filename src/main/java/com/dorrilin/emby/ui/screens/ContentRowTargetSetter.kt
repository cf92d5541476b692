package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState
import com.dorrilin.emby.emby.BaseItemDto

// The focused item id is ignored; the whole row becomes the restore target.
internal fun setLastFocusedHomeTarget(
    view: BaseItemDto,
    lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
    itemId: String,
) {
    // This overwrites any earlier target, so the last row focused wins.
    lastFocusedHomeTarget.value = HomeFocusRestoreTarget.ContentRow(view.id)
}
