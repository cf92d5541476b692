package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

private class SetActiveTabIndexAction(
    private val activeTabIndex: MutableState<Int>
) : (Int) -> Unit {

    /**
     * Metoda određuje i provodi akciju nad odabranim podatkom.
     */
    override fun invoke(index: Int) {
        // No range check is done here; the index is stored as given.
        activeTabIndex.value = index
    }
}
