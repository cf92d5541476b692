/*
 * Each call flips the shared withRelated Boolean state, and Compose recomposes whatever reads it.
 */
package com.dorrilin.emby.ui.screens

import androidx.compose.runtime.MutableState

internal class DanmakuSourceDialogWithRelatedToggleLambda(private val withRelatedDelegate: MutableState<Boolean>) : () -> Unit {
        override fun invoke() {
            withRelatedDelegate.value = !withRelatedDelegate.value
        }
    }
