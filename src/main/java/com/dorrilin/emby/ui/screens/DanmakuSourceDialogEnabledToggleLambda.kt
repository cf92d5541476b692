/*
 * Each call flips the shared enabled Boolean state, and Compose recomposes whatever reads it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class DanmakuSourceDialogEnabledToggleLambda(private val enabledDelegate: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            enabledDelegate.value = !enabledDelegate.value
        }
    }
