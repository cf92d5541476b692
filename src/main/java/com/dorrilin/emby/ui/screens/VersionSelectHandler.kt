/*
 * Stores the id of the version the user picks in shared state, replacing any earlier choice.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class VersionSelectHandler(
    private val selectedVersionId: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(id: String) {
        selectedVersionId.value = id
    }
}
