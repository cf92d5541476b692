package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

/**
 * Remembers a nullable item id that starts null and survives recomposition.
 */
@Composable
internal fun rememberLastNavigatedItemIdState(): MutableState<String?> =
    remember { mutableStateOf<String?>(null) }
