/*
 * Describes one picker entry; subtitle defaults to null and selected to false; onClick runs when
 * chosen.
 */
package com.dorrilin.emby.ui.screens

data class PickerOption(
    val title: String,
    val subtitle: String? = null,
    val selected: Boolean = false,
    val onClick: () -> Unit,
)
