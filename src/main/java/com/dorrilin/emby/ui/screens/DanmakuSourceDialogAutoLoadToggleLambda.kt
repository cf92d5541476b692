/*
 * Each call flips the shared auto-load Boolean state, and Compose recomposes whatever reads it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class DanmakuSourceDialogAutoLoadToggleLambda(private val autoLoadDelegate: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            autoLoadDelegate.value = !autoLoadDelegate.value
        }
    }
