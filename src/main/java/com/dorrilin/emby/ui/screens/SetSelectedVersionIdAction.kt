package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class SetSelectedVersionIdAction(
    private val selectedVersionId: MutableState<String?>
) : (String) -> Unit {

    /**
     * Metoda određuje i provodi akciju nad odabranim podatkom.
     */
    override fun invoke(versionId: String) {
        // Overwrites any earlier selection; a non-null id is always stored.
        selectedVersionId.value = versionId
    }
}
