/*
 * Ignores the given id and marks the resume row as the target to restore.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class SelectResumeRowTarget(
    private val lastFocusedHomeTarget: MutableState<HomeFocusRestoreTarget>,
) : (String) -> Unit {
    override fun invoke(ignored: String) {
        lastFocusedHomeTarget.value = HomeFocusRestoreTarget.ResumeRow
    }
}
