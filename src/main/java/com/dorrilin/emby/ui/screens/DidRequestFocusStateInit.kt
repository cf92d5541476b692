/*
 * Remembers a composition-scoped flag that starts false and survives recomposition.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember

@Composable
internal fun rememberDidRequestFocusState(): MutableState<Boolean> =
    remember { mutableStateOf(false) }
